package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 导航栏相关的api
 */
public class NavigatorApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "navigator";
}
