/*
 * Drives the app from JUnit. It builds MainActivity through Robolectric and sends method calls
 * into the Flutter engine on the tracking channel, standing in for the Dart side. It reads the
 * module's stored rows back through the DataProvider content URI. A test makes one instance, calls
 * register before any other channel call, and then uses await to poll rows until the asynchronous
 * storage work shows up.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.belribex.app.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;

/** Test helper: the app started from MainActivity, the Dart side of the tracking channel, and the module's rows as DataProvider answers them. */
class TrackingChannel {
    static final String CHANNEL = "flutter_plugin_nearx_tracking";
    /**
     * setup() takes the activity through create, start and resume, so each instance begins with
     * the app in the foreground.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    @SuppressWarnings("unchecked")
    Map<String, Object> call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        // A one-element array lets the anonymous Result write the reply, which a captured local
        // could not. The array is read as soon as call returns, so a result delivered later is
        // missed and null is returned.
        Object[] reply = {null};
        controller.get().getFlutterEngine().getDartExecutor().call(CHANNEL, method, args, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            // An error reply stores only its code string in place of a map.
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return (Map<String, Object>) reply[0];
    }

    void register(long moduleId) {
        Map<String, Object> configInfo = new HashMap<>();
        configInfo.put("area", "CN");
        // The module id travels as a string.
        call("register", "moduleId", String.valueOf(moduleId), "ssoid", "user-1", "logEnable", false,
                "configInfo", configInfo, "env", 0);
    }

    void track(long moduleId, String eventId) {
        call("track", "moduleId", String.valueOf(moduleId), "categoryId", "page", "eventId", eventId);
    }

    /** The app goes to the background: the activity pauses and stops. */
    void toBackground() {
        controller.pause().stop();
    }

    /** Rows of one level's table: eventId -> [eventCount, uploadTryCount, eventInfo]. */
    static Map<String, Object[]> rows(long moduleId, String table) {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://com.belribex.app.Track.DataProvider/queryTrackMetaBeanList/" + moduleId
                + "/0/100/com.heytap.nearx.track.internal.storage.data." + table);
        Map<String, Object[]> rows = new HashMap<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns 2, 4, 8 and 10 become eventId, eventCount, uploadTryCount and eventInfo.
                // A repeated eventId overwrites the earlier entry, and a null cursor gives an
                // empty map.
                rows.put(cursor.getString(2), new Object[]{cursor.getLong(4), cursor.getLong(8), cursor.getString(10)});
            }
        }
        return rows;
    }

    static void await(String what, BooleanSupplier condition) {
        // The condition is polled for at most 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs tasks posted to the main looper so that main-thread work progresses while the
            // test thread waits; the sleep gives other threads time to run.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static List<String> keys(Map<String, ?> map) {
        return new ArrayList<>(map.keySet());
    }
}
