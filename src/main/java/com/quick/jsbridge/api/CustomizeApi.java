/*
 * Answers the page's "customize" request locally, with no channel call: it replies at once with a
 * one-entry map and ignores every input except the callback.
 */
package com.quick.jsbridge.api;

import android.webkit.WebView;

import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.view.IQuickFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户订制相关的api
 */
public class CustomizeApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "customize";

    /**
     * 请求定制数据
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void request(IQuickFragment webLoader, WebView wv, JSONObject param, Callback callback) {
        Map<String, String> map = new HashMap<>();

        // The title value is a fixed literal, the same for every request whatever param holds.
        map.put("title", "ASDFSDAFSADF");

        callback.applySuccess(map);
    }
}
