/*
 * Moves every page-to-native call and every answer onto the main thread through mainHandler, so
 * the handler map and the handlers run only there. The page script is read from assets once,
 * cached in script, and run again after each page finishes. Handlers are kept by name, so
 * registering a name twice replaces the first handler.
 */
package com.rensanor.flutterpluginxwebview.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a JS bridge. Each loaded page gets assets/xwebview_bridge.js, which gives it
 * WebViewJavascriptBridge.callHandler(name, data, callback). A call reaches the handler registered
 * under name (Port.send), and its answer goes back to the callback through
 * WebViewJavascriptBridge._respond(callbackId, data).
 */
public class BridgeWebView extends WebView {
    /** The name the page-side script finds Port under. */
    public static final String NATIVE_NAME = "XWebBridgeNative";
    static final String SCRIPT_ASSET = "xwebview_bridge.js";

    /**
     * A HashMap without locking; send reads it only on the main thread, so registerHandler must
     * also be called there.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String script;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // The interface is added before any page loads, so the bridge script can reach it on the
        // first page.
        addJavascriptInterface(new Port(), NATIVE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bridge script is injected after every finished page, so each navigation gets
                // the bridge again.
                evaluateJavascript(pageScript(), null);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    private String pageScript() {
        // The asset is read on first use and then cached. If the asset is missing, the
        // IllegalStateException is thrown from onPageFinished.
        if (script == null) {
            try (InputStream in = getContext().getAssets().open(SCRIPT_ASSET)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                script = out.toString("UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return script;
    }

    private void respond(String callbackId, String data) {
        // A call made without a callback id expects no answer, so nothing is sent back.
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        // JSONObject.quote turns both values into escaped JS string literals. For example, id cb_1
        // with data a"b gives WebViewJavascriptBridge._respond("cb_1","a\"b").
        final String js = "WebViewJavascriptBridge._respond(" + JSONObject.quote(callbackId) + ","
                + (data == null ? "null" : JSONObject.quote(data)) + ")";
        // A handler may answer from any thread, but evaluateJavascript must run on the main
        // thread.
        mainHandler.post(() -> evaluateJavascript(js, null));
    }

    /** What the page-side script calls; the page's calls arrive off the main thread. */
    public class Port {
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            // The page's call arrives on a WebView background thread; posting it keeps the map
            // lookup and the handler on the main thread.
            mainHandler.post(() -> {
                BridgeHandler handler = handlers.get(handlerName);
                if (handler != null) {
                    // If no handler has this name, the call is dropped and the page's callback is
                    // never answered.
                    handler.handler(data, response -> respond(callbackId, response));
                }
            });
        }
    }
}
