package com.quick.jsbridge.bridge;

/**
 * A JS module: its public static methods (IQuickFragment, WebView, JSONObject, Callback) are what a
 * page can call.
 */
public interface IBridgeImpl {
}
