/*
 * Covers the record path. Each test starts the app, registers a module id of its own and acts on
 * the SDK in one of three ways: through the tracking channel, through ConfigProvider and
 * DataProvider URIs, or through a cross-process database proxy. It then reads that module's core
 * rows back to check the result. The cases are track, accumulate, timed events, the provider
 * paths, overdue clearing and initialisation from settings sent to ConfigProvider.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.await;
import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.heytap.nearx.track.ApkBuildInfo;
import com.heytap.nearx.track.NearxTrackHelper;
import com.heytap.nearx.track.OpenId;
import com.heytap.nearx.track.TrackAreaCode;
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper;
import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean;
import com.heytap.nearx.track.internal.storage.db.TrackDataDbProcessIOProxy;
import com.heytap.nearx.track.internal.utils.DataTransformUtil;
import com.heytap.nearx.track.uploadTriggerStrategy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.robolectric.shadows.ShadowSystemClock;

/** Register, then events on the tracking channel land in the module's database. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRecordTest {
    private static final String CORE = "TrackCoreAllNetBean";

    /** Register, then tracked events are stored as core rows; one without moduleId is refused. */
    @Test
    public void trackStoresEventsInTheModuleDatabase() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(31001);
        Map<String, Object> extInfo = new java.util.HashMap<>();
        extInfo.put("page", "home");
        assertEquals(true, app.call("track", "moduleId", "31001", "categoryId", "page", "eventId", "open",
                "extInfo", extInfo).get("result"));
        app.track(31001, "close");
        // Without moduleId the call is refused with result false.
        Map<String, Object> refused = app.call("track", "categoryId", "page", "eventId", "lost");
        assertEquals(false, refused.get("result"));

        // Waiting for exactly two rows also shows that the refused "lost" event was never stored.
        await("two rows", () -> rows(31001, CORE).size() == 2);
        Map<String, Object[]> rows = rows(31001, CORE);
        assertEquals("home", new JSONObject((String) rows.get("open")[2]).getString("page"));
        // A single track leaves eventCount at 1.
        assertEquals(1L, rows.get("close")[0]);
    }

    /** Repeats of one accumulated event become one row with their count when the app goes to the background. */
    @Test
    public void accumulateCountsRepeatsAndFlushesOnBackground() {
        TrackingChannel app = new TrackingChannel();
        app.register(31002);
        for (int i = 0; i < 3; i++) {
            // Three calls with the same ids are counted as one event, not stored as three rows.
            app.call("accumulate", "moduleId", "31002", "categoryId", "button", "eventId", "tap");
        }
        // Going to the background flushes the count, so the row appears only after this.
        app.toBackground();
        await("the accumulated row", () -> rows(31002, CORE).containsKey("tap"));
        assertEquals(3L, rows(31002, CORE).get("tap")[0]);
    }

    /** durationEnd commits the started event with its $duration; an end without a start fails. */
    @Test
    public void durationEndCommitsTheTimedEvent() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(31003);
        // The start names no module; the durationEnd below ties the event to module 31003.
        app.call("durationStart", "categoryId", "video", "eventId", "play");
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(true, app.call("durationEnd", "moduleId", "31003").get("result"));
        // The first end has already committed the event, so a second end finds nothing started and
        // fails.
        assertEquals(false, app.call("durationEnd", "moduleId", "31003").get("result"));

        await("the duration row", () -> rows(31003, CORE).containsKey("play"));
        // The exact 1500 ms holds only if the duration is measured on the clock that
        // ShadowSystemClock advanced.
        assertEquals(1500, new JSONObject((String) rows(31003, CORE).get("play")[2]).getLong("$duration"));
    }

    /** ConfigProvider stores and answers a module config; DataProvider raises try counts and hands out account rows. */
    @Test
    public void providersAnswerTheirPaths() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(31004);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String config = "content://com.belribex.app.Track.ConfigProvider/31004/";
        String data = "content://com.belribex.app.Track.DataProvider/31004/";
        String[] answer = {null};
        // The config query answers through a change notification, not a return value. The observer
        // listens under the whole ConfigProvider authority, and the answer's last path segment
        // carries the result as URL-safe Base64.
        resolver.registerContentObserver(Uri.parse("content://com.belribex.app.Track.ConfigProvider"), true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        if (uri.getPath().contains("/queryModuleConfig/")) {
                            answer[0] = new String(Base64.decode(uri.getLastPathSegment(), Base64.URL_SAFE));
                        }
                    }
                });
        ContentValues moduleConfig = new ContentValues();
        moduleConfig.put("_id", 0L);
        moduleConfig.put("moduleId", 31004L);
        moduleConfig.put("url", "http://127.0.0.1:1/own");
        moduleConfig.put("channel", "store");
        moduleConfig.put("headProperty", "");
        moduleConfig.put("eventProperty", "");
        // Stores the config for module 31004 with channel "store", which the query below must
        // return.
        resolver.update(Uri.parse(config + "insertOrUpdateModuleConfig"), moduleConfig, null, null);
        ContentValues query = new ContentValues();
        query.put("callbackID", 7);
        // Only the callbackID is sent; the result comes back asynchronously through the observer
        // above.
        resolver.update(Uri.parse(config + "queryModuleConfig"), query, null, null);
        await("the module config answer", () -> answer[0] != null);
        assertEquals("store", new JSONObject(answer[0]).getString("channel"));

        app.track(31004, "open");
        await("the row", () -> rows(31004, CORE).containsKey("open"));
        Uri list = Uri.parse("content://com.belribex.app.Track.DataProvider/queryTrackMetaBeanList/31004/0/10/"
                + "com.heytap.nearx.track.internal.storage.data." + CORE);
        ContentValues beans = new ContentValues();
        try (Cursor cursor = resolver.query(list, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Builds the bean JSON from cursor columns _id, eventType, eventId, sequenceId and
            // uploadTryCount. The bean is sent as entry "0" of a map whose "size" is "1".
            JSONObject bean = new JSONObject().put("ClassName", "com.heytap.nearx.track.internal.storage.data." + CORE)
                    .put("_id", cursor.getLong(0)).put("eventType", cursor.getString(1)).put("eventId", cursor.getString(2))
                    .put("sequenceId", cursor.getString(7)).put("uploadTryCount", cursor.getLong(8));
            beans.put("size", "1");
            beans.put("0", bean.toString());
        }
        // Raises the row's try count from 0 to 1, which the wait below checks.
        resolver.update(Uri.parse(data + "updateUploadtryCount"), beans, null, null);
        await("the raised try count", () -> (long) rows(31004, CORE).get("open")[1] == 1L);

        ContentValues account = new ContentValues();
        account.put("_id", 0L);
        account.put("startTime", 0L);
        account.put("endTime", 1L);
        account.put("postCount", 5L);
        account.put("successRequestCount", 1L);
        account.put("failRequestCount", 0L);
        account.put("failRequestReason", "");
        resolver.update(Uri.parse(data + "insertOrUpdateAccount"), account, null, null);
        Uri takeout = Uri.parse("content://com.belribex.app.Track.DataProvider/takeoutAccountToUpload/31004/10");
        Cursor[] accounts = {null};
        // The assignment sits inside the condition so that the query is retried until the provider
        // returns a cursor, which is then kept.
        await("the account row", () -> (accounts[0] = resolver.query(takeout, null, null, null, null)) != null);
        assertTrue(accounts[0].moveToFirst());
        // Column 3 holds postCount, 5 as inserted above.
        assertEquals(5L, accounts[0].getLong(3));
        accounts[0].close();
    }

    /** Another process's proxy reads a row with every field in place; its clearOverdueData clears overdue core rows. */
    @Test
    public void otherProcessReadsRowsAndClearsOverdueData() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(31005);
        Map<String, Object> extInfo = new java.util.HashMap<>();
        extInfo.put("page", "home");
        app.call("track", "moduleId", "31005", "categoryId", "page", "eventId", "open", "extInfo", extInfo);
        await("the row", () -> rows(31005, CORE).containsKey("open"));

        List<?>[] beans = {null};
        // The proxy reads module 31005's core rows from offset 0, up to 10, and hands the list to
        // a Kotlin callback that must return Unit.
        new TrackDataDbProcessIOProxy(31005L).queryTrackMetaBeanList(0L, 10, TrackCoreAllNetBean.class, list -> {
            beans[0] = list;
            return Unit.INSTANCE;
        });
        await("the proxy's rows", () -> beans[0] != null);
        TrackCoreAllNetBean bean = (TrackCoreAllNetBean) beans[0].get(0);
        assertEquals("open", bean.getEventId());
        assertEquals("home", new JSONObject(bean.getEventInfo()).getString("page"));

        // 31 days later, with 30 days' retention.
        ContentValues clear = new ContentValues();
        // ntpTime is 31 days ahead and overdueTime is 30 days, so the row stored a moment ago
        // counts as 31 days old and is past retention.
        clear.put("ntpTime", System.currentTimeMillis() + Duration.ofDays(31).toMillis());
        clear.put("overdueTime", Duration.ofDays(30).toMillis());
        clear.put("callbackID", 8);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(Uri.parse("content://com.belribex.app.Track.DataProvider/31005/clearOverdueData"), clear, null, null);
        // There is no await here, so the clear must already be done when update returns.
        assertTrue(rows(31005, CORE).isEmpty());
    }

    /** A process not yet initialised starts the SDK with the settings ConfigProvider is sent: open ids and upload trigger. */
    @Test
    public void configProviderInitialisesWithTheSentSettings() {
        // Resets the static init flag so that bindTrackContext takes the initialisation path.
        NearxTrackHelper.hasInit = false; // as in a process where nothing has registered yet
        ApkBuildInfo info = new ApkBuildInfo() {
            public String getClientId() { return "client-1"; }
            public String getLocalIdFromSD() { return "local-1"; }
            public TrackAreaCode getAreaCode() { return TrackAreaCode.CN; }
            public String getRegion() { return "CN"; }
            public String getSSOID() { return "user-1"; }
            public OpenId getOpenId() { return new OpenId("udid-1", "vaid-1", "oaid-1"); }
        };
        // The second argument, 7, is the interval count checked at the end.
        NearxTrackHelper.TrackConfig config = new NearxTrackHelper.TrackConfig.Builder()
                .setUploadTriggerStrategy(new uploadTriggerStrategy(60_000L, 7)).build(info);
        // The config is turned into ContentValues and sent as an update; the SDK state is then
        // read back from GlobalConfigHelper.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse("content://com.belribex.app.Track.ConfigProvider/moduleId/bindTrackContext"),
                DataTransformUtil.INSTANCE.transformTrackConfig(config), null, null);

        assertTrue(NearxTrackHelper.hasInit);
        assertEquals("udid-1", GlobalConfigHelper.INSTANCE.getApkBuildInfo().getOpenId().getUdid());
        assertEquals("oaid-1", GlobalConfigHelper.INSTANCE.getApkBuildInfo().getOpenId().getOaid());
        assertEquals(7, GlobalConfigHelper.INSTANCE.getTriggerStrategy().getIntervalCount());
    }
}
