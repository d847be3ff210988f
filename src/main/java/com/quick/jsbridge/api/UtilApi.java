package com.quick.jsbridge.api;

import com.quick.jsbridge.bridge.IBridgeImpl;

/**
 * 工具类api; its statics carry the last media call's options to the result handling.
 */
public class UtilApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "util";
    // cameraImage: compress the photo taken
    public static boolean cameraDecode = false;
    // selectImage: compress what was picked, and whether it is photos ("1") or a video ("2")
    public static boolean compress = false;
    public static String photoOrVideo = "1";
    // cameraVideo: longest recording, in seconds
    public static int videoDuration = 15;
}
