/*
 * Drives the update plug-in through the same entry point Dart uses. Each test starts MainActivity
 * under Robolectric, sends a method call on the app_update_plugin channel through the engine's
 * Dart executor and idles the main looper. It then inspects the latest dialog or the next activity
 * the application started. A LocalServer rooted in a per-test temporary folder serves the APK
 * bytes the download fetches; it is started before and stopped after every test. Channel replies
 * are collected in call order as "method result" strings, and background download work is waited
 * for by polling while the looper keeps running.
 */
package com.ralvalix.appupdateplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belribex.app.MainActivity;
import com.ralvalix.appupdateplugin.app.updater.AppUpdater;
import com.ralvalix.appupdateplugin.app.updater.UpdateConfig;
import com.ralvalix.appupdateplugin.app.updater.callback.UpdateCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;
import localserver.LocalServer;

/** The app update and the system upgrade calls through MainActivity and the app_update_plugin channel. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * Each test gets a fresh root. A file written there is what the server returns at the matching
     * path, so app.apk is served at /app.apk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    /**
     * Started on port 0 so a free port is chosen; url() builds addresses from that port and a
     * path.
     */
    private LocalServer server;
    /**
     * Shared by every call() in one test. Each entry is the method name plus the success value, or
     * plus "error", so callsReplyToDart can check both order and count.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, which registers the plug-in
        // with the Flutter engine before any channel call is made.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = LocalServer.start(0, folder.getRoot());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Sends the call as Dart would, then idles the main looper so the handler and any dialog it
     * posts have run before the caller looks. notImplemented throws, so a misspelled or unhandled
     * method fails the test at once instead of being recorded as a reply.
     */
    private void call(String method, Object arguments) {
        activity.getFlutterEngine().getDartExecutor().call("app_update_plugin", method, arguments,
                new MethodChannel.Result() {
                    public void success(Object result) { replies.add(method + " " + result); }
                    public void error(String code, String message, Object details) { replies.add(method + " error"); }
                    public void notImplemented() { throw new AssertionError(method); }
                });
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the argument map that checkAppUpdate reads. updateLevel 0 is the optional update with
     * a cancel button, and 1 is the forced one tested in forcedUpdateHidesCancel. Returns the most
     * recent dialog Robolectric saw shown.
     */
    private Dialog checkAppUpdate(String url, int updateLevel) {
        Map<String, Object> args = new HashMap<>();
        args.put("dlUrl", url);
        args.put("updateInfo", "1. faster scanning");
        args.put("updateLevel", updateLevel);
        args.put("verName", "2.3.0");
        call("checkAppUpdate", args);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Checks done, and while it is false, idles the main looper and sleeps 10 ms, for up to 20 s.
     * This lets callbacks posted from a download thread reach the main thread. Past the deadline
     * the assertion fails with "timed out". If done is already true, it returns without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int visibility(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void checkAppUpdateShowsVersionAndContent() {
        Dialog dialog = checkAppUpdate(server.url("/app.apk"), 0);
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", text(dialog, R.id.tvMainTitle));
        // The version title is a fixed prefix followed by "V" and verName, so "2.3.0" is shown as
        // "V2.3.0" after the prefix.
        assertEquals("叶子V2.3.0", text(dialog, R.id.tvTitle));
        assertEquals("1. faster scanning", text(dialog, R.id.tvContent));
        assertEquals("立即更新", text(dialog, R.id.btnOK));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.btnCancel));
    }

    @Test
    public void forcedUpdateHidesCancel() {
        assertEquals(View.GONE, visibility(checkAppUpdate(server.url("/app.apk"), 1), R.id.btnCancel));
    }

    @Test
    public void okDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        // 300,000 bytes from a fixed seed give the same file on every run, and the file is large
        // enough that progress and max can be checked against its length.
        byte[] apk = new byte[300_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
        Dialog dialog = checkAppUpdate(server.url("/app.apk"), 0);
        ProgressBar bar = dialog.findViewById(R.id.progressBar);
        assertEquals(0, bar.getProgress());

        // Clicking OK starts the download. The cancel button is hidden at once, before any byte
        // arrives.
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(View.GONE, visibility(dialog, R.id.btnCancel));
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] install = {null};
        // getNextStartedActivity takes the intent off the queue, so the lambda stores it the
        // moment it appears. The loop ends when the installer is started after the download
        // finishes.
        await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

        // Both max and progress equal the byte count: the total comes from the downloaded length,
        // and progress reaches it exactly.
        assertEquals(apk.length, bar.getMax());
        assertEquals(apk.length, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install[0].getData();
        // The APK is handed to the installer as a content URI under this provider authority.
        // Reading it back through the content resolver must give exactly the bytes that were
        // served.
        assertEquals("com.belribex.app.fileProvider.install", uri.getAuthority());
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void urlThatDoesNotAnswerReachesOnError() throws Exception {
        // Starting and then stopping a server yields a port with nothing listening on it, so the
        // download's connection fails.
        LocalServer gone = LocalServer.start(0, folder.getRoot());
        gone.stop();
        // The updater is built directly from UpdateConfig, without the dialog, so the callback can
        // show whether onError or onFinish is reached.
        UpdateConfig config = new UpdateConfig();
        config.setUrl(gone.url("/app.apk"));
        config.setFilename("a.apk");
        config.setPath(folder.newFolder().getPath());
        AppUpdater updater = new AppUpdater(activity, config);
        // Holds the exception or the finished file, whichever arrives first; the await ends on
        // either.
        Object[] outcome = {null};
        updater.setUpdateCallback(new UpdateCallback() {
            public void onStart(String url) { }
            public void onDownloading(boolean isDownloading) { }
            public void onProgress(int progress, int total, boolean isChange) { }
            public void onError(Exception e) { outcome[0] = e; }
            public void onFinish(File file) { outcome[0] = file; }
            public void onCancel() { }
        });
        updater.start();
        await(() -> outcome[0] != null);
        assertTrue(outcome[0] instanceof Exception);
        // After the failure no installer intent is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void systemUpgradeNoticeShowsAndDismisses() {
        Map<String, Object> args = new HashMap<>();
        args.put("message", "back at 10:00");
        call("checkSystemUpgrade", args);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统升级维护", text(dialog, R.id.tvMainTitle));
        assertEquals("back at 10:00", text(dialog, R.id.tvContent));
        assertEquals(View.GONE, visibility(dialog, R.id.btnOK));
        assertEquals(View.GONE, visibility(dialog, R.id.btnCancel));
        // Because the notice is not cancelable, back presses or outside taps cannot close it; the
        // dismissSystemUpgradeDialog call is the way it closes in this test.
        assertFalse(shadowOf(dialog).isCancelable());

        call("dismissSystemUpgradeDialog", null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gotoMarketStartsTheMarket() {
        Map<String, Object> args = new HashMap<>();
        args.put("appPkg", "com.belribex.app");
        args.put("marketPkg", "com.example.store");
        call("gotoMarket", args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The market URI is built from appPkg, and the intent is restricted to the marketPkg
        // package.
        assertEquals("market://details?id=com.belribex.app", intent.getDataString());
        assertEquals("com.example.store", intent.getPackage());
    }

    @Test
    public void openUrlInBrowserStartsTheBrowser() {
        call("openUrlInBrowser", "https://example.org/news");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
    }

    /** Each call answers Dart once its dialog shows or its screen starts. */
    @Test
    public void callsReplyToDart() {
        // The arguments are minimal: checkSystemUpgrade gets an empty map and gotoMarket has no
        // marketPkg, yet each still replies null. Because call() idles after each send, the
        // replies arrive in the order the calls were made.
        checkAppUpdate(server.url("/app.apk"), 0);
        call("checkSystemUpgrade", new HashMap<>());
        call("dismissSystemUpgradeDialog", null);
        Map<String, Object> args = new HashMap<>();
        args.put("appPkg", "com.belribex.app");
        call("gotoMarket", args);
        call("openUrlInBrowser", "https://example.org/news");
        assertEquals(Arrays.asList("checkAppUpdate null", "checkSystemUpgrade null", "dismissSystemUpgradeDialog null",
                "gotoMarket null", "openUrlInBrowser null"), replies);
    }

    /** The app's next activity registers the plug-in again: the update dialog belongs to that activity. */
    @Test
    public void newActivityShowsTheDialog() {
        // Replaces the activity built in start() with a second MainActivity. The dialog's context
        // wraps a base context, and that base must be this newer activity, compared by identity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, ((ContextWrapper) checkAppUpdate(server.url("/app.apk"), 0).getContext()).getBaseContext());
    }
}
