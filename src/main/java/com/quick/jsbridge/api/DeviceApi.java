package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 设备相关的api
 */
public class DeviceApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "device";
}
