/*
 * Drives the H5 web container through the h5_hybrid_plugin channel with H5Harness. launchWebView
 * and startHybridAppDemo open QuickWebLoader. Bridge calls are pushed into the page's
 * JSBridgeForInterface object, and the answer is the last JavaScript the web view evaluated that
 * names the call's port. Dart answers are set per method in h5.answers, and bridge results mark
 * success with "code":1 and failure with "code":0. Other tests cover the web view client serving
 * the JS SDK and offline files, the fragment host, the phone helpers, and HttpServerManager's file
 * server on port 9191. The last test checks which plug-in methods reply null and which reply
 * notImplemented.
 */
package com.belribex.h5_hybrid_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.belribex.utils.HttpServerManager;
import com.quick.core.application.HActivityManager;
import com.quick.core.baseapp.baseactivity.FrmFragmentActivity;
import com.quick.jsbridge.utils.DeviceApiUtils;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.QuickWebLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.SocketException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.flutter.plugin.common.MethodChannel;

/** The H5 container and its JS bridge, from the start (MainActivity, channel h5_hybrid_plugin). */
@RunWith(RobolectricTestRunner.class)
public class H5HybridPluginTest {

    /**
     * Only url and appId vary between tests; isChina and name are fixed.
     */
    private static Map<String, Object> launchArgs(String url, String appId) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("appId", appId);
        args.put("isChina", true);
        args.put("name", "Demo");
        return args;
    }

    /**
     * Launches with appId app1, requires QuickWebLoader to be the next started activity, and
     * returns the page fragment it hosts.
     */
    private static IQuickFragment launch(H5Harness h5, String url) {
        h5.call("launchWebView", launchArgs(url, "app1"));
        return H5Harness.page(h5.startNext(QuickWebLoader.class).get());
    }

    /** launchWebView (and startHybridAppDemo) open QuickWebLoader, whose page loads the url with the bridge added. */
    @Test
    public void launchWebViewOpensThePageWithTheBridge() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/index.html");
        assertEquals("https://example.test/index.html", shadowOf(page.getQuickWebView()).getLastLoadedUrl());
        // The bridge object is registered under JSBridgeForInterface, the name H5Harness.send
        // looks up.
        assertNotNull(shadowOf(page.getQuickWebView()).getJavascriptInterface("JSBridgeForInterface"));

        // A blank url with an unknown appId still opens the container, on an empty url.
        h5.call("launchWebView", launchArgs("", "unknown"));
        page = H5Harness.page(h5.startNext(QuickWebLoader.class).get());
        // The blank url is loaded as the empty string rather than refused.
        assertEquals("", shadowOf(page.getQuickWebView()).getLastLoadedUrl());

        // The demo opens the page shipped in assets.
        h5.call("startHybridAppDemo", null);
        page = H5Harness.page(h5.startNext(QuickWebLoader.class).get());
        assertEquals("file:///android_asset/applet/index.html", shadowOf(page.getQuickWebView()).getLastLoadedUrl());
    }

    /** auth, cache, network and tripartite calls reach Dart; the answer returns to the page's port. */
    @Test
    public void moduleCallsRelayToDartAndBack() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/");
        // Keys are the Dart method names the modules call, which are not always the bridge method
        // names: cache.query becomes cacheQuery.
        h5.answers.put("getToken", "tok-1");
        h5.answers.put("cacheQuery", Collections.singletonMap("value", "v1"));
        h5.answers.put("request", Map.of("code", 200, "data", "body-1"));
        h5.answers.put("socialShare", "shared");

        // Each call uses its own port, because the harness matches the port string in the last
        // evaluated JavaScript; a reused port could match an earlier answer.
        String js = H5Harness.bridge(page, "auth", "getToken", "{}", "p1");
        assertTrue(js, js.contains("\"code\":1") && js.contains("tok-1"));
        js = H5Harness.bridge(page, "cache", "query", "{\"key\":\"k1\"}", "p2");
        assertTrue(js, js.contains("\"code\":1") && js.contains("v1"));
        // cache.query passes Dart only the parsed page parameters, here the single key.
        assertEquals(Collections.singletonMap("key", "k1"), h5.dartCalls.get(h5.dartCalls.size() - 1).arguments);
        // A 200 answer is a success only: nothing else is sent after it.
        js = H5Harness.bridge(page, "network", "request", "{\"url\":\"http://x.test\",\"header\":{}}", "p3");
        assertTrue(js, js.contains("\"code\":1") && js.contains("body-1"));
        js = H5Harness.bridge(page, "tripartite", "socialShare", "{\"title\":\"t\"}", "p4");
        assertTrue(js, js.contains("\"code\":1") && js.contains("shared"));

        h5.answers.put("request", Map.of("code", 500, "data", "down"));
        js = H5Harness.bridge(page, "network", "request", "{\"url\":\"http://x.test\"}", "p5");
        // A non-200 code from Dart turns into a failure, "code":0, whose message contains the
        // status, for example "statusCode = 500".
        assertTrue(js, js.contains("\"code\":0") && js.contains("statusCode = 500"));
    }

    /** A 200 answer to upload or download is a success only: nothing else is sent after it. */
    @Test
    public void uploadAndDownloadAnswerSuccessOnly() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/");
        h5.answers.put("upload", Map.of("code", 200, "data", "uploaded-1"));
        h5.answers.put("download", Map.of("code", 200, "data", "saved-1"));
        String js = H5Harness.bridge(page, "network", "upload", "{\"url\":\"http://x.test/up\",\"header\":{}}", "u1");
        assertTrue(js, js.contains("\"code\":1") && js.contains("uploaded-1"));
        js = H5Harness.bridge(page, "network", "download", "{\"url\":\"http://x.test/a.pdf\",\"header\":{}}", "d1");
        assertTrue(js, js.contains("\"code\":1") && js.contains("saved-1"));
    }

    /** The current activity is the newest one, the page opened over MainActivity. */
    @Test
    public void currentActivityIsTheNewest() {
        // The manager keeps the Application it was first made with; this test's app is a new one.
        HActivityManager.instance = null;
        // After the reset, the harness builds MainActivity and the launch opens QuickWebLoader;
        // getCurrentActivity must return the activity hosting the page.
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/");
        assertSame(page.getPageControl().getActivity(),
                HActivityManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentActivity());
    }

    /** auth.config registers a module named in jsApiList from the shipped module list. */
    @Test
    public void configRegistersModulesByName() {
        IQuickFragment page = launch(new H5Harness(), "https://example.test/");
        String js = H5Harness.bridge(page, "customize", "request", "{}", "c1");
        // Before config, the customize module is unknown, so its call fails with "code":0.
        assertTrue(js, js.contains("\"code\":0"));
        js = H5Harness.bridge(page, "auth", "config", "{\"jsApiList\":[\"customize\"]}", "c2");
        assertTrue(js, js.contains("\"code\":1"));
        js = H5Harness.bridge(page, "customize", "request", "{}", "c3");
        // After auth.config names customize in jsApiList, the same call succeeds and its result
        // includes a title.
        assertTrue(js, js.contains("\"code\":1") && js.contains("title"));
    }

    /** The JS SDK comes from assets, and a url Dart maps through getLocalUrl from its local file. */
    @Test
    public void offlineFilesAreServedLocally() throws Exception {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/");
        File local = File.createTempFile("offline", ".html");
        Files.write(local.toPath(), "<p>offline</p>".getBytes(StandardCharsets.UTF_8));
        // getLocalUrl is answered with the temp file's path, so the client can serve that file for
        // the requested page.
        h5.answers.put("getLocalUrl", Collections.singletonMap("localUrl", local.getPath()));
        // The client comes from the shadow so shouldInterceptRequest can be called directly.
        WebViewClient client = shadowOf(page.getQuickWebView()).getWebViewClient();

        // The SDK file is served from assets even on a foreign host; its text contains the bridge
        // name.
        assertTrue(read(intercept(page, client, "https://cdn.test/jssdk.min.js")).contains("JSBridgeForInterface"));
        assertEquals("<p>offline</p>", read(intercept(page, client, "https://example.test/a.html")));
        // The last Dart call is getLocalUrl, carrying the url that was intercepted.
        assertEquals("https://example.test/a.html", ((Map<?, ?>) h5.dartCalls.get(h5.dartCalls.size() - 1).arguments).get("url"));
    }

    /** FrmFragmentActivity.go hosts the named fragment; DeviceApiUtils dials and texts the number set. */
    @Test
    public void fragmentHostAndPhoneCalls() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = launch(h5, "https://example.test/");
        FrmFragmentActivity.go(h5.main, Fragment.class);
        FrmFragmentActivity host = h5.startNext(FrmFragmentActivity.class).get();
        // go starts FrmFragmentActivity, which places an instance of the named class in
        // R.id.baseContent.
        assertEquals(Fragment.class, host.getFragmentManager().findFragmentById(R.id.baseContent).getClass());

        // callPhone and sendSms read the number and message from these static fields.
        DeviceApiUtils.phoneNum = "10086";
        DeviceApiUtils.message = "hi";
        DeviceApiUtils.callPhone(page);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        DeviceApiUtils.sendSms(page);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        // The call uses ACTION_CALL with a tel: URI; the text goes to smsto: with the body in the
        // sms_body extra.
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    /** HttpServerManager serves each file of a folder on port 9191 until stopped. */
    @Test
    public void httpServerServesAFolderAndStops() throws Exception {
        // Routes are the file paths less their first 7 characters: the folder sits under /tmp/h5.
        File base = new File("/tmp/h5");
        base.mkdirs();
        File www = Files.createTempDirectory(base.toPath(), "www").toFile();
        Files.write(new File(www, "index.html").toPath(), "<h1>hi</h1>".getBytes(StandardCharsets.UTF_8));
        new File(www, "js").mkdir();
        Files.write(new File(www, "js/app.js").toPath(), "var a = 1;".getBytes(StandardCharsets.UTF_8));
        String route = "http://127.0.0.1:9191/" + www.getName();

        HttpServerManager.startServer(www.getPath());
        try {
            // The server may not be listening yet. get returns null on a refused connection, so
            // waitFor retries until a body comes.
            assertEquals("<h1>hi</h1>", H5Harness.waitFor(() -> get(route + "/index.html")));
            assertEquals("var a = 1;", get(route + "/js/app.js"));
        } finally {
            HttpServerManager.stopServer();
        }
        // waitFor needs a non-null value, so null from get, meaning refused or reset, is mapped to
        // true. This waits until the port stops answering, before the next test starts a server.
        H5Harness.waitFor(() -> get(route + "/index.html") == null ? true : null);
    }

    /** A font and an image are served byte for byte, the image typed as one. */
    @Test
    public void httpServerSendsFontsAndImagesWhole() throws Exception {
        File base = new File("/tmp/h5");
        base.mkdirs();
        File www = Files.createTempDirectory(base.toPath(), "bin").toFile();
        byte[] bytes = new byte[200000];
        // A fixed seed keeps the 200000 bytes the same on every run; both files hold the same
        // bytes, so only the extension decides the content type.
        new Random(3).nextBytes(bytes);
        Files.write(new File(www, "font.ttf").toPath(), bytes);
        Files.write(new File(www, "logo.png").toPath(), bytes);
        String route = "http://127.0.0.1:9191/" + www.getName() + "/";

        HttpServerManager.startServer(www.getPath());
        try {
            // Wait until the server answers before checking both files.
            H5Harness.waitFor(() -> get(route + "logo.png"));
            for (String name : new String[]{"font.ttf", "logo.png"}) {
                HttpURLConnection c = (HttpURLConnection) new URL(route + name).openConnection();
                c.setReadTimeout(2000);
                // Asks the server to close each connection after its response instead of keeping
                // it alive.
                c.setRequestProperty("Connection", "close");
                try (InputStream in = c.getInputStream()) {
                    assertArrayEquals(name, bytes, in.readAllBytes());
                }
                // The type follows the extension: image/png for .png, and the TrueType font type
                // for .ttf.
                assertEquals(name.endsWith("png") ? "image/png" : "application/x-font-truetype", c.getContentType());
            }
        } finally {
            HttpServerManager.stopServer();
        }
    }

    /** The calls that open or change something reply once done; launchWithAppId is not implemented. */
    @Test
    public void handledCallsReplyToDart() {
        H5Harness h5 = new H5Harness();
        List<Object> replies = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object r) { replies.add(r); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        };
        // LinkedHashMap keeps insertion order, so the replies line up with the calls in the
        // assertion below.
        Map<String, Object> calls = new java.util.LinkedHashMap<>();
        calls.put("launchWebView", launchArgs("https://example.test/", "app1"));
        calls.put("startHybridAppDemo", null);
        calls.put("playVideo", null);
        calls.put("audioRecord", null);
        calls.put("launchApplet", Map.of("appId", "web", "url", "https://example.test/applet"));
        calls.put("downloadNotify", Map.of("appId", "web", "result", false));
        calls.put("floatEnable", Map.of("enable", true));
        calls.put("clearCache", null);
        calls.put("launchWithAppId", null);
        for (Map.Entry<String, Object> call : calls.entrySet()) {
            h5.main.getFlutterEngine().getDartExecutor().call(H5HybridPlugin.PLUGIN_NAME, call.getKey(), call.getValue(), result);
        }
        // Eight nulls, one for each handled call, then notImplemented for launchWithAppId.
        assertEquals(Arrays.asList(null, null, null, null, null, null, null, null, "notImplemented"), replies);
    }

    private static WebResourceResponse intercept(IQuickFragment page, WebViewClient client, String url) {
        WebResourceResponse[] response = {null};
        // shouldInterceptRequest runs on its own thread, as a WebView calls it off the main
        // thread, while waitFor keeps draining the main looper. Any work the client posts there,
        // such as the Dart getLocalUrl call, can then finish before the thread ends.
        Thread request = new Thread(() -> response[0] = client.shouldInterceptRequest(page.getQuickWebView(), request(url)));
        request.start();
        H5Harness.waitFor(() -> request.isAlive() ? null : true);
        return response[0];
    }

    private static String read(WebResourceResponse response) throws Exception {
        // Reads the whole response body as UTF-8 and closes the stream.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The body of a GET, or null when nothing listens (refused or reset). */
    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Two-second timeouts keep a silent server from hanging the test. Any failure other
            // than a SocketException fails the test instead of reading as "nothing listens".
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setRequestProperty("Connection", "close");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (SocketException e) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WebResourceRequest request(String url) {
        // A bare GET for the given URL: no headers, not the main frame, no redirect and no
        // gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
