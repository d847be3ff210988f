package com.belribex.h5_hybrid_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.belribex.app.MainActivity;
import com.quick.core.application.HActivityManager;
import com.quick.jsbridge.bridge.JSBridge;
import com.quick.jsbridge.manager.FloatWindowManager;
import com.quick.jsbridge.view.IQuickFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Test helper: the app started from MainActivity, with a Dart side that records calls and answers them. */
class H5Harness {
    final MainActivity main;
    final List<MethodCall> dartCalls = new ArrayList<>();
    final Map<String, Object> answers = new HashMap<>();

    H5Harness() {
        HActivityManager.activityList.clear();
        FloatWindowManager.cachedBeans.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFlutterEngine().getDartExecutor().setDartHandler((channel, call, result) -> {
            dartCalls.add(call);
            if (answers.containsKey(call.method)) {
                result.success(answers.get(call.method));
            } else {
                result.notImplemented();
            }
        });
    }

    /** A call from Dart to the plug-in; the reply, or "notImplemented". */
    Object call(String method, Object arguments) {
        Object[] reply = {null};
        main.getFlutterEngine().getDartExecutor().call(H5HybridPlugin.PLUGIN_NAME, method, arguments, new MethodChannel.Result() {
            public void success(Object r) { reply[0] = r; }
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    /** The activity the app last started, run until it is shown. */
    <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The fragment showing the page in a container activity. */
    static IQuickFragment page(FragmentActivity activity) {
        return (IQuickFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** A page's call into the bridge, as jssdk.min.js makes it; returns what the bridge sends back. */
    static String bridge(IQuickFragment page, String module, String method, String params, String port) {
        send(page, module, method, params, port);
        return answer(page, port);
    }

    /** A page's call into the bridge, without waiting for an answer. */
    static void send(IQuickFragment page, String module, String method, String params, String port) {
        JSBridge js = (JSBridge) shadowOf(page.getQuickWebView()).getJavascriptInterface("JSBridgeForInterface");
        js.call(module, method, params, port);
        idle();
    }

    /** The last thing the bridge sent to the page's port, once it comes. */
    static String answer(IQuickFragment page, String port) {
        return waitFor(() -> {
            String last = shadowOf(page.getQuickWebView()).getLastEvaluatedJavascript();
            return last != null && last.contains("\"" + port + "\"") ? last : null;
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value shows up (work may come from other threads). */
    static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
