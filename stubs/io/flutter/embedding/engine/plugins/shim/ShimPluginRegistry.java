// Stand-in for Flutter's ShimPluginRegistry: v1 Registrars over a v2 engine.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        // Unlike Flutter's shim, which throws when a key is asked for twice, this stub gives a
        // fresh Registrar for any key, repeats included.
        return new Registrar() {
            public Activity activity() {
                return engine.getActivity();
            }

            public Context context() {
                return engine.getApplicationContext();
            }

            public Context activeContext() {
                return engine.getActivity() != null ? engine.getActivity() : context();
            }

            public BinaryMessenger messenger() {
                return engine.getDartExecutor();
            }

            public Registrar addActivityResultListener(ActivityResultListener listener) {
                engine.addActivityResultListener(listener);
                return this;
            }

            public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
                engine.addRequestPermissionsResultListener(listener);
                return this;
            }
        };
    }
}
