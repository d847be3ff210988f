/*
 * Holds one static, mutable list of CodeInfo records that any class can read, add to or reassign.
 */
package com.belribex.scancode.constant;

import com.belribex.scancode.model.CodeInfo;

import java.util.ArrayList;
import java.util.List;

public class Constant {

    public  static List<CodeInfo> codeInfos = new ArrayList();

}
