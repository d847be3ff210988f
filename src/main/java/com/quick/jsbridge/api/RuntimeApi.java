package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 运行时相关的api
 */
public class RuntimeApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "runtime";
}
