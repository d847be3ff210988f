package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 页面相关的api
 */
public class PageApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "page";
}
