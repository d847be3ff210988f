package com.oppo.flutter_plugin_nearx_tracking;

import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.await;
import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belribex.app.MainActivity;
import com.heytap.nearx.track.BuildConfig;
import com.heytap.nearx.track.NearxTrackHelper;
import com.heytap.nearx.track.TrackExceptionCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The SDK's own events: uncaught exceptions, visits, and the ageing out of old rows.
 * The SDK's package is instrumented so that its clock is the one ShadowSystemClock advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.heytap.nearx.track")
public class TrackingAutoEventTest {
    private static final String CORE = "TrackCoreAllNetBean";

    /** An uncaught exception on any thread becomes the main module's exception event. */
    @Test
    public void uncaughtExceptionIsRecordedForTheMainModule() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(33001);
        // The SDK's own collector is installed last, after the main module's.
        await("the exception handlers", () -> TrackExceptionCollector.get(RuntimeEnvironment.getApplication(), BuildConfig.TRACK_MODULE_ID)
                .getExceptionInterceptor() != null);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        worker.join();

        await("the exception row", () -> rows(33001, CORE).containsKey("01_0000_01"));
        JSONObject info = new JSONObject((String) rows(33001, CORE).get("01_0000_01")[2]);
        assertTrue(info.getString("$exception").contains("worker failed"));
    }

    /** Back from the background after longer than the background time, a visit starts: exit and start events. */
    @Test
    public void returningFromTheBackgroundStartsAVisit() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(33002);
        app.toBackground();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        app.controller.start().resume();

        await("the visit rows", () -> rows(33002, CORE).containsKey("01_0000_00")
                && rows(33002, CORE).containsKey("01_0000_04"));
        JSONObject exit = new JSONObject((String) rows(33002, CORE).get("01_0000_04")[2]);
        assertFalse(exit.getString("$backgroundSessionId").isEmpty());
        JSONObject start = new JSONObject((String) rows(33002, CORE).get("01_0000_00")[2]);
        assertEquals(MainActivity.class.getName(), start.getString("$previousScreen"));
        assertEquals(MainActivity.class.getName(), start.getString("$currentScreen"));
    }

    /** Rows older than the retention period (30 days by default) are deleted on the next check; newer ones stay. */
    @Test
    public void rowsPastRetentionAreCleared() {
        TrackingChannel app = new TrackingChannel();
        app.register(33003);
        NearxTrackHelper.setNetRequestEnable(false); // no upload takes the new row away
        app.track(33003, "old");
        await("the old row", () -> rows(33003, CORE).containsKey("old"));
        ShadowSystemClock.advanceBy(Duration.ofDays(31));
        app.track(33003, "new");

        await("the old row cleared", () -> !rows(33003, CORE).containsKey("old"));
        assertTrue(rows(33003, CORE).containsKey("new"));
    }
}
