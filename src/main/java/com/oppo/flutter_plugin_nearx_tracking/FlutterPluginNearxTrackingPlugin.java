/*
 * Opens the method channel when the engine attaches and hands its calls to a MethodCallHandlerImpl
 * built with the application context. On detach it removes the handler and drops the channel, so a
 * later attach makes a new one.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * 埋点插件：在 "flutter_plugin_nearx_tracking" 通道上把 dart 层调用交给 MethodCallHandlerImpl
 */
public class FlutterPluginNearxTrackingPlugin implements FlutterPlugin {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_plugin_nearx_tracking");
        channel.setMethodCallHandler(new MethodCallHandlerImpl(binding.getApplicationContext()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }
}
