/*
 * Tests upload and cloud-controlled settings against a LocalServer on port 18088 that serves files
 * from a per-test temporary folder. Each test starts a new server, may first write a cloud-config
 * file for its module and registers its own module id. It then checks either what the server
 * received under /track/upload or what is left in the module's tables. The after step stops the
 * server and turns network requests back on, so a test that disabled them does not hold back later
 * tests.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.await;
import static com.oppo.flutter_plugin_nearx_tracking.TrackingChannel.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.heytap.nearx.track.NearxTrackHelper;
import com.heytap.nearx.track.TrackContext;
import com.heytap.nearx.track.internal.common.TimeoutObserver;
import com.heytap.nearx.track.internal.utils.AllowEventFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;

/** Cloud-controlled settings and upload to the local upload and config server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {
    private static final String CORE = "TrackCoreAllNetBean";
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        // The port the app's settings (manifest meta-data, shipped SDK config) point at.
        server = LocalServer.start(18088, root.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
        // setNetRequestEnable is a static setting, so it is restored here.
        NearxTrackHelper.setNetRequestEnable(true);
    }

    /** On going to the background the events reach the server as {head, body} and, once it answers 200, leave the device. */
    @Test
    public void uploadSendsHeadAndBodyThenDeletesRows() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(32001);
        app.track(32001, "open");
        app.track(32001, "close");
        await("two rows", () -> rows(32001, CORE).size() == 2);

        // Going to the background starts the upload.
        app.toBackground();
        JSONObject[] upload = {null};
        // The assignment keeps the matching upload so the body can be read once the wait ends.
        await("the module's upload", () -> (upload[0] = upload("32001")) != null);
        JSONArray body = upload[0].getJSONArray("body");
        assertEquals(2, body.length());
        assertEquals("page", body.getJSONObject(0).getString("event_type"));
        // The rows go only after the server's successful answer, so this waits past the upload
        // itself.
        await("the rows deleted", () -> rows(32001, CORE).isEmpty());
    }

    /** An upload that fails leaves the rows and raises their upload_try_count. */
    @Test
    public void failedUploadRaisesTryCount() {
        // With the server stopped before the app starts, every upload attempt fails.
        server.stop();
        TrackingChannel app = new TrackingChannel();
        app.register(32002);
        app.track(32002, "open");
        await("the row", () -> rows(32002, CORE).containsKey("open"));

        app.toBackground();
        // A failed attempt keeps the row and raises uploadTryCount from 0 to 1.
        await("the raised try count", () -> (long) rows(32002, CORE).get("open")[1] == 1L);
    }

    /** With network requests disabled nothing is sent and the rows stay untouched. */
    @Test
    public void netRequestDisabledHoldsUploadsBack() throws Exception {
        TrackingChannel app = new TrackingChannel();
        app.register(32003);
        // Disabled after register and before the event, so the row is stored but never sent.
        NearxTrackHelper.setNetRequestEnable(false);
        app.track(32003, "open");
        await("the row", () -> rows(32003, CORE).containsKey("open"));

        app.toBackground();
        // A fixed sleep is used because await cannot wait for something not to happen.
        Thread.sleep(1500);
        assertEquals(null, upload("32003"));
        // A try count still at 0 shows no attempt was even counted.
        assertEquals(0L, rows(32003, CORE).get("open")[1]);
    }

    /** The config server's event rule moves an event to the level it names (3: non-core). */
    @Test
    public void eventRuleChangesTheLevel() throws Exception {
        // The rule file is written before the app starts, under the module's product directory.
        config("compass_32004", "BUSINESS_32004_EventRule", "{\"eventType\":\"page\",\"eventId\":\"pay\",\"eventLevel\":3}");
        TrackingChannel app = new TrackingChannel();
        app.register(32004);
        app.track(32004, "open");
        await("the first row", () -> rows(32004, CORE).containsKey("open"));

        app.track(32004, "pay");
        await("the non-core row", () -> rows(32004, "TrackNotCoreBean").containsKey("pay"));
        // The event is stored under the non-core level instead of the core table, not in both.
        assertFalse(rows(32004, CORE).containsKey("pay"));
    }

    /** An event on the config server's blacklist (for every carrier) is dropped. */
    @Test
    public void blacklistedEventIsDropped() throws Exception {
        // An empty operationBlackList is the blacklist entry that applies to every carrier.
        config("compass_32005", "BUSINESS_32005_BanList", "{\"eventType\":\"page\",\"eventId\":\"spam\",\"operationBlackList\":\"\"}");
        TrackingChannel app = new TrackingChannel();
        app.register(32005);
        app.track(32005, "open");
        await("the first row", () -> rows(32005, CORE).containsKey("open"));

        app.track(32005, "spam");
        app.track(32005, "close");
        await("the later row", () -> rows(32005, CORE).containsKey("close"));
        // The later "close" row shows "spam" would have been stored by now; the extra 500 ms
        // leaves room for a slower write.
        Thread.sleep(500);
        assertFalse(rows(32005, CORE).containsKey("spam"));
    }

    /** AllowEventFilter answers a view operation with the event the config server's visual whitelist names. */
    @Test
    public void visualWhitelistAnswersTheEvent() throws Exception {
        config("compass_32006", "BUSINESS_32006_WHITE",
                "{\"viewId\":\"buy_button\",\"operationId\":\"click\",\"eventId\":\"buy\",\"eventType\":\"shop\",\"extend\":\"\"}");
        TrackingChannel app = new TrackingChannel();
        app.register(32006);
        Object[] answer = {null};
        new AllowEventFilter().filter(TrackContext.get(32006), "buy_button", "click",
                new TimeoutObserver<AllowEventFilter.EventInfo>(null, 3000L, false) {
                    @Override
                    public void call(AllowEventFilter.EventInfo info) {
                        // A null answer becomes "none", so the wait ends and the cast below fails
                        // quickly instead of timing out.
                        answer[0] = info == null ? "none" : info;
                    }
                });
        await("the answer", () -> answer[0] != null);
        assertEquals("buy", ((AllowEventFilter.EventInfo) answer[0]).getEventId());
    }

    /** The {head, body} upload the server received for a module (a background upload sends every module's data). */
    private JSONObject upload(String moduleId) {
        // Returns the first received upload whose head.$moduleId matches, or null if there is
        // none; a body that is not JSON fails the test.
        for (LocalServer.Received request : server.received("/track/upload")) {
            try {
                JSONObject upload = new JSONObject(request.text());
                if (moduleId.equals(upload.getJSONObject("head").getString("$moduleId"))) {
                    return upload;
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private void config(String productId, String id, String item) throws Exception {
        File dir = new File(root.getRoot(), "cloudconfig/" + productId);
        // mkdirs returns false if the directory already exists, so each productId can be written
        // only once per test.
        assertTrue(dir.mkdirs());
        // Writes <id>.json holding the given item as the only entry of data, at version 1.
        Files.write(new File(dir, id + ".json").toPath(),
                ("{\"id\":\"" + id + "\",\"version\":1,\"data\":[" + item + "]}").getBytes(StandardCharsets.UTF_8));
    }
}
