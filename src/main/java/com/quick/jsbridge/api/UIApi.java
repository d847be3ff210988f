package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 界面控件相关的api
 */
public class UIApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "ui";
}
