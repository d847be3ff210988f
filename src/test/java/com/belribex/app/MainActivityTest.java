/*
 * Starts MainActivity under Robolectric, then sends getPlatformVersion through the Flutter
 * engine's DartExecutor on each of seven plug-in channel names. It expects every channel to answer
 * "Android " followed by the device's release string.
 */
package com.belribex.app;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The start registers the plug-ins, and each answers getPlatformVersion on its channel. */
    @Test
    public void startRegistersPluginsOnTheirChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String channel : new String[]{"flutter_sensors_data_plugin", "app_update_plugin", "opush", "bga_qrcode",
                "flutter_plugin_xwebview", "csc_scan_picture_plugin", "h5_hybrid_plugin"}) {
            // The one-slot array lets the anonymous Result write the reply back. It is read right
            // after call returns, so the test relies on the reply arriving synchronously. Error
            // stores its code and notImplemented a fixed string, and the assertion is labelled
            // with the channel name.
            Object[] reply = {null};
            activity.getFlutterEngine().getDartExecutor().call(channel, "getPlatformVersion", null,
                    new MethodChannel.Result() {
                        public void success(Object result) { reply[0] = result; }
                        public void error(String code, String message, Object details) { reply[0] = code; }
                        public void notImplemented() { reply[0] = "notImplemented"; }
                    });
            assertEquals(channel, "Android " + Build.VERSION.RELEASE, reply[0]);
        }
    }
}
