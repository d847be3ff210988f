/*
 * Serves the page-facing "auth" bridge module, where every static method takes the fragment,
 * WebView, JSON parameters and a Callback. Apart from config, each method sends one request over
 * the Flutter MethodChannel held in H5HybridPlugin.channel and passes the Dart side's reply to the
 * callback. Success results go through untouched, while a channel error is replaced by one fixed
 * message per method and its code and details are dropped. config instead runs on a new thread and
 * registers the further bridge modules named in the page's jsApiList.
 */
package com.quick.jsbridge.api;

import android.text.TextUtils;
import android.webkit.WebView;

import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.quick.core.util.jsbridge.QuickModulesUtil;
import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.bridge.JSBridge;
import com.quick.jsbridge.view.IQuickFragment;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授权相关的api
 */
public class AuthApi implements IBridgeImpl {

    // 注册接口的名称
    public static String RegisterName = "auth";

    /**
     * 获取 Token
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getToken(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        // No arguments are sent, and whatever Dart returns is handed to applySuccess as is; on
        // error the code, message and details are discarded in favour of one fixed failure string.
        H5HybridPlugin.channel.invokeMethod("getToken",null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("获取token失败");
            }

            @Override
            public void notImplemented() {
                // A missing Dart handler is reported with its own failure text, separate from an
                // error reply.
                callback.applyFail("method notImplemented");
            }
        });
    }

    /**
     * 注册 JSBridge
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void config(final IQuickFragment webLoader, final WebView wv, final JSONObject param, final Callback callback) {

        // Registration runs on a fresh thread, so config returns before any module is registered
        // and the callback fires from that background thread, not from the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The loader is flagged as configured before the list is read, so the flag is
                // already true even when registration later fails.
                webLoader.getWebloaderControl().setHasConfig(true);

                // isSuccess decides whether the single success reply is sent at the end; each
                // failure path clears it after reporting its own failure.
                boolean isSuccess = true;
                try {
                    JSONArray jsApiList = param.optJSONArray("jsApiList");
                    // A missing or non-array jsApiList skips the loop, and the call still ends in
                    // success.
                    if (null != jsApiList) {
                        for (int i = 0; i < jsApiList.length(); i++) {
                            String registerName = jsApiList.optString(i);
                            // Each requested name is resolved to a class name through
                            // QuickModulesUtil using the WebView's context; a name with no mapping
                            // is skipped silently rather than failing the call.
                            String className = QuickModulesUtil.getProperties(wv.getContext(), registerName);
                            if (TextUtils.isEmpty(className)) continue;
                            try {
                                // The class is loaded by name and registered under the same name
                                // the page asked for. For jsApiList ["a","b"] where "a" maps to a
                                // class that cannot be found, the loop reports failure on "a" and
                                // stops, so "b" is never tried; any names registered before a
                                // failure stay registered.
                                Class clazz = Class.forName(className);
                                JSBridge.register(registerName, clazz);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                callback.applyFail(e.toString());
                                isSuccess = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception thrown during lookup or registration also reports its
                    // text and suppresses the success reply.
                    isSuccess = false;
                    e.printStackTrace();
                    callback.applyFail(e.toString());
                }

                if (isSuccess) {
                    callback.applySuccess();
                }
            }
        }).start();

    }

    /**
     * 获取 native 用户相关的数据
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getNativeData(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        // Follows the same request and reply pattern as getToken, with its own method name and
        // failure text.
        H5HybridPlugin.channel.invokeMethod("getNativeData",null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("用户相关数据获取失败");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * 退出登录
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getNativeLogout(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        H5HybridPlugin.channel.invokeMethod("getNativeLogout",null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("退出失败");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * 获取一次性Ticket
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getOnceTicket(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        // type, appId and appSecret are always put into the map, so a key absent from param is
        // still sent, carrying optInt's 0 or optString's default.
        Map<String, Object> uploadMap = new HashMap<>();
        uploadMap.put("type", param.optInt("type"));
        uploadMap.put("appId", param.optString("appId"));
        uploadMap.put("appSecret", param.optString("appSecret"));
        H5HybridPlugin.channel.invokeMethod("getOnceTicket",uploadMap, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("出问题了，请重试");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * 通过ticket获取native用户相关的数据
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getNativeDataByTicket(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        // The ticket is checked locally first, and a missing or empty one fails at once with
        // nothing sent over the channel. Unlike the map-based calls, the ticket goes over as a
        // bare string argument.
        String ticket = param.optString("ticket");
        if (TextUtils.isEmpty(ticket)) {
            callback.applyFail("ticket不可为空");
            return;
        }
        H5HybridPlugin.channel.invokeMethod("getNativeDataByTicket",ticket, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("出问题了，请重试");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * 查询权限点
     *
     * @param webLoader
     * @param param
     * @param callback
     */
    public static void getPermissionPoints(IQuickFragment webLoader, WebView wv, JSONObject param, final Callback callback) {
        // Only applicationType and appId are forwarded; as in getOnceTicket, a missing
        // applicationType is sent as 0.
        Map<String, Object> uploadMap = new HashMap<>();
        uploadMap.put("applicationType", param.optInt("applicationType"));
        uploadMap.put("appId", param.optString("appId"));
        H5HybridPlugin.channel.invokeMethod("getPermissionPoints",uploadMap, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                callback.applySuccess(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                callback.applyFail("出问题了，请重试");
            }

            @Override
            public void notImplemented() {

            }
        });
    }
}
