/*
 * Checks the analytics plug-in end to end. A LocalServer in the working directory receives what
 * the SDK sends, OnlineDevice().run() is called before the activity starts, and calls travel over
 * the flutter_sensors_data_plugin channel through the engine's Dart executor. A first
 * startWithConfig with no server address is answered with an error code. Then a receiver URL is
 * configured and a series of tracking calls are made, each replying once. After the activity is
 * paused and stopped, the test polls the server's received events until all five expected names
 * arrive or 20 seconds pass, then checks their ids and properties.
 */
package com.rensanor.flutter_sensors_data_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.belribex.app.MainActivity;
import com.belribex.example.OnlineDevice;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class FlutterSensorsDataPluginTest {
    private static final String CHANNEL = "flutter_sensors_data_plugin";
    /**
     * Each success adds its value and each error adds its code, so one list shows both the order
     * and the outcome of the calls.
     */
    private final List<Object> replies = new ArrayList<>();
    private LocalServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Calls on the channel reach the receiving server with names, properties and distinct id. */
    @Test
    public void callsReachTheReceivingServer() throws Exception {
        server = LocalServer.start(0, new File("."));
        new OnlineDevice().run();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = app.get().getFlutterEngine().getDartExecutor();
        call(dart, "startWithConfig", Collections.emptyList());
        // With an empty argument list the reply is this error code, and the shared instance is a
        // subclass rather than SensorsDataAPI itself.
        assertEquals("无有效的服务器地址", replies.remove(0));
        assertTrue(SensorsDataAPI.sharedInstance().getClass() != SensorsDataAPI.class);

        call(dart, "startWithConfig", Arrays.asList(server.url(localserver.SensorsReceiver.PATH)));
        call(dart, "registerSuperProperties", Arrays.asList(map("channel", "store")));
        call(dart, "login", Arrays.asList("user-7"));
        call(dart, "track", Arrays.asList("buy", map("price", 3)));
        call(dart, "trackTimerStart", Arrays.asList("read"));
        // Advances the main looper's clock by two seconds between timer start and end, so the read
        // event has an event_duration.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        call(dart, "trackTimerEnd", Arrays.asList("read", map("page", "home")));
        call(dart, "profileSet", Arrays.asList(map("age", 30)));
        call(dart, "trackViewScreen", Arrays.asList("cart", map("from", "home")));
        call(dart, "getDistinctId", null);
        // Eight calls reply null; getDistinctId returns the id given to login.
        assertEquals(Arrays.asList(null, null, null, null, null, null, null, null, "user-7"), replies); // each call replies

        app.pause().stop(); // the app goes to the background, and time passes for the SDK to flush
        Map<String, JSONObject> byName = new HashMap<>();
        // Loops until all five event names have been seen or 20 s have passed; the asserts below
        // fail with null if one is still missing.
        for (long end = System.currentTimeMillis() + 20000; !byName.keySet().containsAll(Arrays.asList("buy", "read", "$SignUp", "profile_set", "$AppViewScreen"))
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // time passes for the SDK's timers too
            Thread.sleep(100);
            for (JSONObject event : server.sensors.events()) {
                // Events are keyed by their event name, or by type when there is none, which is
                // how profile_set is found. A later copy with the same name replaces an earlier
                // one.
                byName.put(event.optString("event", event.optString("type")), event);
            }
        }
        JSONObject buy = byName.get("buy");
        assertEquals("user-7", buy.getString("distinct_id"));
        assertEquals(3, buy.getJSONObject("properties").getInt("price"));
        // The super property registered before tracking is merged into the buy event's properties.
        assertEquals("store", buy.getJSONObject("properties").getString("channel"));
        assertEquals("home", byName.get("read").getJSONObject("properties").getString("page"));
        assertTrue(byName.get("read").getJSONObject("properties").has("event_duration"));
        assertEquals("user-7", byName.get("$SignUp").getString("distinct_id"));
        assertEquals(30, byName.get("profile_set").getJSONObject("properties").getInt("age"));
        assertEquals("cart", byName.get("$AppViewScreen").getJSONObject("properties").getString("$url"));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * No looper idling happens here. Replies are taken in the order the executor delivers them,
     * which the list assertion relies on.
     */
    private void call(DartExecutor dart, String method, Object arguments) {
        dart.call(CHANNEL, method, arguments, new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
    }
}
