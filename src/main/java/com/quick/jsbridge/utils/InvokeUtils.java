/*
 * Forwards a named call with JSON parameters over the plugin's Flutter MethodChannel and maps the
 * reply onto a bridge Callback.
 */
package com.quick.jsbridge.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.jsbridge.bridge.Callback;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.json.JSONObject;

public class InvokeUtils {
    public static void invokeMethod(String method, JSONObject params, Callback callback) {
        Gson gson = new Gson();
        Map map = null;
        if (params != null) {
            // Goes through a JSON string so Gson produces a plain Map the channel can encode; Gson
            // reads numbers as Double, so 5 arrives as 5.0. Null params send null arguments.
            map = gson.fromJson(params.toString(), Map.class);
        }

        H5HybridPlugin.channel.invokeMethod(method, map, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(@NonNull String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                // The error code, message and details are dropped, and the callback gets a fixed
                // failure text.
                callback.applyFail("调用失败");
            }

            @Override
            public void notImplemented() {
                callback.applyFail("未实现接口");
            }
        });
    }
}
