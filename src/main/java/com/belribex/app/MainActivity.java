package com.belribex.app;

import com.belribex.opush.OpushPlugin;
import com.oppo.flutter_plugin_nearx_tracking.FlutterPluginNearxTrackingPlugin;
import com.rensanor.flutter_sensors_data_plugin.FlutterSensorsDataPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;
import io.flutter.plugin.common.PluginRegistry;

/** The app's start: registers every plug-in on the engine, v1 ones through a Registrar. */
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        PluginRegistry registry = new ShimPluginRegistry(flutterEngine);
        FlutterSensorsDataPlugin.registerWith(registry.registrarFor(FlutterSensorsDataPlugin.class.getName()));
        OpushPlugin.registerWith(registry.registrarFor(OpushPlugin.class.getName()));
        flutterEngine.getPlugins().add(new FlutterPluginNearxTrackingPlugin());
    }
}
