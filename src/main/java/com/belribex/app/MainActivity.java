/*
 * Wires the app's native plug-ins into the Flutter engine when FlutterActivity configures it.
 * Seven plug-ins use the static registerWith entry point and each receives a Registrar from a
 * ShimPluginRegistry wrapping the engine. Two are added as instances to the engine's own plug-in
 * registry.
 */
package com.belribex.app;

import com.ralvalix.appupdateplugin.AppUpdatePlugin;
import com.belribex.opush.OpushPlugin;
import com.rensanor.bgaqrcode.BgaQrcodePlugin;
import com.belribex.csc_scan_picture_plugin.CscScanPicturePlugin;
import com.oppo.flutter_plugin_nearx_tracking.FlutterPluginNearxTrackingPlugin;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.rensanor.flutter_sensors_data_plugin.FlutterSensorsDataPlugin;
import com.rensanor.mqttsdkplugin.MqttsdkpluginPlugin;
import com.rensanor.flutterpluginxwebview.FlutterPluginXwebviewPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.PluginRegistry;

/** The app's start: registers every plug-in on the engine, v1 ones through a Registrar. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The shim presents the engine through the PluginRegistry interface; registrarFor is keyed
        // by each plug-in's class name, so every plug-in below gets a Registrar of its own.
        PluginRegistry registry = new ShimPluginRegistry(flutterEngine);
        FlutterSensorsDataPlugin.registerWith(registry.registrarFor(FlutterSensorsDataPlugin.class.getName()));
        AppUpdatePlugin.registerWith(registry.registrarFor(AppUpdatePlugin.class.getName()));
        OpushPlugin.registerWith(registry.registrarFor(OpushPlugin.class.getName()));
        MqttsdkpluginPlugin.registerWith(registry.registrarFor(MqttsdkpluginPlugin.class.getName()));
        BgaQrcodePlugin.registerWith(registry.registrarFor(BgaQrcodePlugin.class.getName()));
        FlutterPluginXwebviewPlugin.registerWith(registry.registrarFor(FlutterPluginXwebviewPlugin.class.getName()));
        CscScanPicturePlugin.registerWith(registry.registrarFor(CscScanPicturePlugin.class.getName()));
        // These two implement the engine's plug-in interface directly and are handed to it without
        // a Registrar.
        flutterEngine.getPlugins().add(new FlutterPluginNearxTrackingPlugin());
        flutterEngine.getPlugins().add(new H5HybridPlugin());
    }
}
