/*
 * Forwards share requests from the web page to Flutter over the plugin's shared method channel.
 * Each static handler turns the JSON parameters into a Map with getMap, calls the channel method
 * of the same name, and passes the asynchronous outcome to the bridge Callback. A successful
 * result goes through unchanged, and a channel error becomes one fixed failure message.
 */
package com.quick.jsbridge.api;

import android.webkit.WebView;

import com.google.gson.Gson;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.view.IQuickFragment;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.json.JSONObject;

public class TripartiteApi implements IBridgeImpl {

    public static String RegisterName="tripartite";
    public static void   socialShareWithType(IQuickFragment mFragment, WebView view, JSONObject params, final Callback callback) {
        Map map = getMap(params);
        // The reply comes back asynchronously, and map is null when params was null; mFragment and
        // view are not used.
        H5HybridPlugin.channel.invokeMethod("socialShareWithType", map, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Flutter's error code, message and details are dropped, so the page only sees the
            // fixed text.
            callback.applyFail("分享失败");

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    public static void   socialShare(IQuickFragment mFragment, WebView view, JSONObject params, final Callback callback) {
        Map map = getMap(params);
        H5HybridPlugin.channel.invokeMethod("socialShare", map, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("分享失败");

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    // Converts the bridge parameters into a Map for the Flutter channel; null stays null.
    private static Map getMap(JSONObject params) {
        Gson gson = new Gson();
        Map map = null;
        if (params != null)

            map = gson.fromJson(params.toString(), Map.class);
        return map;

    }

}
