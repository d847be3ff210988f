/*
 * Sends one answer back to the page: it builds a JSON envelope and evaluates a call to the page's
 * JS receiver with the port and the envelope. The four apply variants differ only in the code,
 * message and result they pass.
 */
package com.quick.jsbridge.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Answers one page call: the result goes back to the page's callback registered under port, as
 * {code: 1 success / 0 failure, msg, result}.
 */
public class Callback {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public static final String JS_RECEIVER = "JSBridge._handleMessageFromNative";
    private final String port;
    /**
     * Held weakly so a pending answer does not keep a closed WebView alive; if the WebView has
     * been collected, the answer is dropped.
     */
    private final WeakReference<WebView> webViewRef;

    public Callback(WebView webView, String port) {
        this.webViewRef = new WeakReference<>(webView);
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void applySuccess() {
        apply(1, "", null);
    }

    public void applySuccess(Object result) {
        apply(1, "", result);
    }

    public void applyFail(String msg) {
        apply(0, msg, null);
    }

    public void applyFail(Object result) {
        apply(0, "", result);
    }

    public void apply(int code, String msg, Object result) {
        final JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            json.put("result", result == null ? JSONObject.NULL : JSONObject.wrap(result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // quote escapes the port into a JS string literal. For example, port p1 with applySuccess
        // on a map a=1 runs
        // JSBridge._handleMessageFromNative("p1",{"code":1,"msg":"","result":{"a":1}}).
        final String js = JS_RECEIVER + "(" + JSONObject.quote(port) + "," + json + ")";
        // evaluateJavascript must run on the WebView's UI thread, while apply may be called from
        // any thread.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = webViewRef.get();
                if (webView != null) {
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }
}
