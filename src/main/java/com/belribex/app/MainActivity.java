package com.belribex.app;

import com.belribex.csc_scan_picture_plugin.CscScanPicturePlugin;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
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
        CscScanPicturePlugin.registerWith(registry.registrarFor(CscScanPicturePlugin.class.getName()));
        flutterEngine.getPlugins().add(new H5HybridPlugin());
    }
}
