/*
 * Exposes native module methods to page JavaScript. register scans a class once and stores its
 * matching methods under the module name, in a static table shared by every bridge; call looks
 * them up on each request. Each request runs on the main thread and gets a new Callback for its
 * port. The bridge answers by itself only on failure, so a method it finds must answer through the
 * callback.
 */
package com.quick.jsbridge.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quick.jsbridge.view.IQuickFragment;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The object a page sees as "JSBridgeForInterface". A page calls call(module, method, params,
 * port); the registered module's static method runs on the main thread and answers through a
 * Callback bound to port.
 */
public class JSBridge {
    /**
     * Maps module name to method name to Method. It has its own lock because register and call can
     * run on different threads.
     */
    private static final Map<String, Map<String, Method>> exposedMethods = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private final IQuickFragment quickFragment;

    public JSBridge(IQuickFragment quickFragment) {
        this.quickFragment = quickFragment;
    }

    /**
     * Registers the module's public static methods taking (IQuickFragment, WebView, JSONObject,
     * Callback) under exposedName; a later registration of the same name replaces it.
     */
    public static void register(String exposedName, Class<?> clazz) {
        Map<String, Method> methods = new HashMap<>();
        // getDeclaredMethods skips inherited methods, and the parameter types must match exactly,
        // so a method that takes a subtype, such as a concrete fragment class, is not exposed.
        for (Method method : clazz.getDeclaredMethods()) {
            int modifiers = method.getModifiers();
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && types.length == 4
                    && types[0] == IQuickFragment.class && types[1] == WebView.class
                    && types[2] == JSONObject.class && types[3] == Callback.class) {
                methods.put(method.getName(), method);
            }
        }
        synchronized (exposedMethods) {
            exposedMethods.put(exposedName, methods);
        }
    }

    @JavascriptInterface
    public void call(final String module, final String method, final String params, final String port) {
        // WebView calls JavascriptInterface methods on a background thread, so the work moves to
        // the main looper before it touches the WebView.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                WebView webView = quickFragment.getQuickWebView();
                Callback callback = new Callback(webView, port);
                Method target = null;
                synchronized (exposedMethods) {
                    Map<String, Method> methods = exposedMethods.get(module);
                    if (methods != null) {
                        target = methods.get(method);
                    }
                }
                if (target == null) {
                    callback.applyFail("API not found: " + module + "." + method);
                    return;
                }
                try {
                    // Null or empty params become an empty object; malformed JSON throws and is
                    // reported to the page as a failure.
                    JSONObject param = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
                    target.invoke(null, quickFragment, webView, param, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception thrown by the module method arrives wrapped in
                    // InvocationTargetException, so the page receives that wrapper's text.
                    callback.applyFail(e.toString());
                }
            }
        });
    }
}
