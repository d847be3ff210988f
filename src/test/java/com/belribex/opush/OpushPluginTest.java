package com.belribex.opush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belribex.app.MainActivity;
import com.belribex.example.PushDevices;
import com.oplus.stdid.sdk.StdIDSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devices.BadgeProvider;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** The opush channel from the start, against the push service, ID service and badge provider stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OpushPluginTest {
    private BadgeProvider badge;
    private MainActivity main;
    /**
     * Arguments of each registerIdCallBack the plug-in sent to Dart, in order; the register-id
     * test expects exactly one.
     */
    private final List<Object> registerIdCallBacks = new ArrayList<>();

    @Before
    public void start() {
        badge = PushDevices.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stands in for the Dart side of native-to-Dart calls: every call succeeds with true, so
        // the plug-in is never left waiting on Dart.
        main.getFlutterEngine().getDartExecutor().setDartHandler((channel, call, result) -> {
            if (call.method.equals("registerIdCallBack")) {
                registerIdCallBacks.add(call.arguments);
            }
            result.success(true);
        });
    }

    /** The Dart side's call on "opush": the reply, waited for while the main looper runs. */
    private Object call(String method, Object arguments) throws InterruptedException {
        // The "no reply" sentinel tells "not answered yet" apart from a null reply, which some
        // methods give.
        Object[] reply = {"no reply"};
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        dart.call("opush", method, arguments, new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        // Up to 100 rounds of idling the main looper and sleeping 20 ms, about 2 s, for replies
        // produced on other threads; after that, the sentinel itself is returned.
        for (int i = 0; "no reply".equals(reply[0]) && i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return reply[0];
    }

    private Object initialize() throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        args.put("appKey", "key");
        args.put("appSecret", "secret");
        return call("initialize", args);
    }

    /** initialize registers with the push service; the id reaches Dart and getRegisterId. */
    @Test
    public void initializeAnswersTheRegisterIdAndTellsDart() throws Exception {
        Object id = initialize();
        // The id answered by initialize must be non-empty, be the only id sent to Dart, and match
        // what getRegisterId returns later.
        assertTrue(id instanceof String && !((String) id).isEmpty());
        assertEquals(Collections.singletonList(id), registerIdCallBacks);
        assertEquals(id, call("getRegisterId", null));
    }

    /** Push control answers from the push service; unRegister drops the register id. */
    @Test
    public void pushControlAnswersFromThePushService() throws Exception {
        initialize();
        // Pausing makes the status false and resuming makes it true again, so the status follows
        // the last control call.
        assertEquals(true, call("pausePush", null));
        assertEquals(false, call("getPushStatus", null));
        assertEquals(true, call("resumePush", null));
        assertEquals(true, call("getPushStatus", null));
        assertEquals(true, call("getNotificationStatus", null));
        assertEquals(true, call("unRegister", null));
        // After unRegister, the register id reads as null.
        assertNull(call("getRegisterId", null));
    }

    /** Calls sent together each get their own reply; an initialize that fails replies null. */
    @Test
    public void pendingCallsGetTheirOwnReplies() throws Exception {
        // Three slots are prefilled with the sentinel, and each callback writes only its own
        // index, so a reply routed to the wrong call shows up as a wrong or unfilled slot.
        List<Object> replies = new ArrayList<>(Collections.nCopies(3, "no reply"));
        String[] methods = {"initialize", "getNotificationStatus", "getPushStatus"};
        for (int i = 0; i < methods.length; i++) {
            int at = i;
            // All three calls go out before the looper runs, so they are pending together; each
            // receives the same key and secret map.
            main.getFlutterEngine().getDartExecutor().call("opush", methods[i], Map.of("appKey", "key", "appSecret", "secret"), new MethodChannel.Result() {
                public void success(Object result) { replies.set(at, result); }
                public void error(String code, String message, Object details) { replies.set(at, "error " + code); }
                public void notImplemented() { replies.set(at, "notImplemented"); }
            });
        }
        ShadowLooper.idleMainLooper();
        // One idle suffices: initialize's reply equals the id recorded by the Dart handler, and
        // both status calls answer true.
        assertEquals(Arrays.asList(registerIdCallBacks.get(0), true, true), replies);
        // Without an appKey and appSecret, initialize replies null.
        assertNull(call("initialize", null));
    }

    /** The count reaches the launcher's badge provider. */
    @Test
    public void setAppBadgeCountReachesTheProvider() throws Exception {
        assertEquals(true, call("setAppBadgeCount", 7));
        assertEquals(Integer.valueOf(7), badge.count);
    }

    /** After initialize, getStdID asks the "com.oplus.stdid" ID service, off the main thread only. */
    @Test
    public void getStdIdAnswersFromTheIdService() throws Exception {
        initialize();
        // ids must carry an ouid key, whatever its value, and a non-empty duid that stays the same
        // on a second call.
        Map<?, ?> ids = (Map<?, ?>) call("getStdID", null);
        assertTrue(ids.containsKey("ouid"));
        String duid = (String) ids.get("duid");
        assertTrue(duid != null && !duid.isEmpty());
        assertEquals(duid, ((Map<?, ?>) call("getStdID", null)).get("duid"));
        // Called directly on the test's main thread, the SDK gives an empty DUID, unlike the
        // plug-in's answers above.
        assertEquals("", StdIDSDK.getDUID(main));
    }

    /** A JSON message with actionUrl opens CallActivity on that page, in the foreground only. */
    @Test
    public void jsonMessageOpensItsPageInTheForeground() {
        Application app = RuntimeEnvironment.getApplication();
        // A JSON message with actionUrl and title starts CallActivity, which shows the title and
        // loads the url in the WebView that is the content view's first child.
        MessageDispatcher.dispatch(app, "{\"actionUrl\":\"http://127.0.0.1/news\",\"title\":\"News\"}");
        CallActivity page = open(shadowOf(app).getNextStartedActivity());
        assertEquals("News", page.getTitle().toString());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());

        // A process entry for this package with IMPORTANCE_CACHED makes the app look as if it is
        // in the background, so the second message must start nothing.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 0, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(background));
        MessageDispatcher.dispatch(app, "{\"actionUrl\":\"http://127.0.0.1/news\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An intent URI that an app can handle opens CallActivity with it. */
    @Test
    public void intentUriOpensCallActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // An intent URI naming this app's MainActivity, which an installed activity can handle; it
        // is passed on unchanged in the "url" extra.
        String uri = "intent:#Intent;component=com.belribex.app/.MainActivity;end";
        MessageDispatcher.dispatch(app, uri);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getStringExtra("url"));
    }

    private static CallActivity open(Intent intent) {
        // Fails clearly when the dispatcher started nothing, before building the activity from the
        // given intent.
        assertNotNull(intent);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }
}
