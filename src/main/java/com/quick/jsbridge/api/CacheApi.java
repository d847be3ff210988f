/*
 * Routes the page's "cache" module calls to InvokeUtils.invokeMethod, each under its own method
 * name, and passes the page's JSON parameters and callback along unchanged; the fragment and
 * WebView are not used.
 */
package com.quick.jsbridge.api;

import android.webkit.WebView;

import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.utils.InvokeUtils;
import com.quick.jsbridge.view.IQuickFragment;

import org.json.JSONObject;

/**
 * 缓存相关的api
 */
public class CacheApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "cache";

    /**
     * 更新
     */
    public static void update(IQuickFragment webLoader, WebView wv, JSONObject param, Callback callback) {
        InvokeUtils.invokeMethod("cacheUpdate", param, callback);
    }

    /**
     * query forwards in the same way as update and delete, under the name cacheQuery.
     */
    public static void query(IQuickFragment webLoader, WebView wv, JSONObject param, Callback callback) {
        InvokeUtils.invokeMethod("cacheQuery", param, callback);
    }

    /**
     * 删除
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void delete(IQuickFragment webLoader, WebView wv, JSONObject param, Callback callback) {
        InvokeUtils.invokeMethod("cacheDelete", param, callback);
    }
}
