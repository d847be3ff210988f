/*
 * Exercises the web container that MainActivity's flutter_plugin_xwebview channel launches.
 * launch() installs a fake Dart handler that records every call the native side makes to Dart and
 * answers from the answers map, or with notImplemented. It then sends launchWebview with a URL,
 * cookies, native data and optional post data, and builds the XWebActivity from the started
 * intent. page() plays the web page's side of the bridge by calling the JavaScript interface's
 * send with callback id cb_1. answer() reads back the value the native side passes to the page's
 * _respond script. A custom WebView shadow records postUrl so the post-data path can be checked.
 */
package com.rensanor.flutterpluginxwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.app.MainActivity;
import com.just.agentweb.BaseIndicatorView;
import com.rensanor.flutterpluginxwebview.activity.CommonActivity;
import com.rensanor.flutterpluginxwebview.activity.ContainerActivity;
import com.rensanor.flutterpluginxwebview.activity.XWebActivity;
import com.rensanor.flutterpluginxwebview.fragment.AgentWebFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomIndicatorFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomSettingsFragment;
import com.rensanor.flutterpluginxwebview.fragment.EasyWebFragment;
import com.rensanor.flutterpluginxwebview.fragment.JsbridgeWebFragment;
import com.rensanor.flutterpluginxwebview.jsbridge.BridgeWebView;
import com.rensanor.flutterpluginxwebview.widget.WatermarkDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/** The web container, started from MainActivity's flutter_plugin_xwebview channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = XWebviewTest.PostingWebView.class)
public class XWebviewTest {
    /** ShadowWebView that also keeps what postUrl was given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the test can read the last post through the class, without a reference to the
         * shadow instance; each postUrl call overwrites both fields.
         */
        static String postedUrl;
        static String postedBody;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // The body is decoded with the platform default charset.
            postedBody = new String(postData);
        }
    }

    /**
     * Maps a method name to the value the fake Dart handler returns; a method not in the map gets
     * notImplemented.
     */
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * Each entry is "channel/method arguments", as the fake Dart handler received the call.
     */
    private final List<String> dartCalls = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();

    /** Dart calls launchWebview; the activity it starts is run. */
    private XWebActivity launch(String postData) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replaces Dart for calls from native code, so relays to Dart can be observed and answered
        // synchronously.
        main.getFlutterEngine().getDartExecutor().setDartHandler((channel, call, result) -> {
            dartCalls.add(channel + "/" + call.method + " " + call.arguments);
            if (answers.containsKey(call.method)) {
                result.success(answers.get(call.method));
            } else {
                result.notImplemented();
            }
        });
        Map<String, Object> args = new HashMap<>();
        args.put("url", "http://127.0.0.1:8080/app/index.html");
        args.put("cookieUrl", "http://127.0.0.1:8080");
        Map<String, String> cookie = new HashMap<>();
        cookie.put("token", "t42");
        cookie.put("lang", "en");
        args.put("cookie", cookie);
        args.put("nativeDataStr", "{\"user\":\"u1\"}");
        // A null postData leads to a plain load; a string makes the page be posted instead, which
        // the first test checks through PostingWebView.
        args.put("postData", postData);
        main.getFlutterEngine().getDartExecutor().call("flutter_plugin_xwebview", "launchWebview", args, reply());
        // The started intent is read from the launching activity's shadow, then handed to a new
        // XWebActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(XWebActivity.class, started).setup().get();
    }

    private MethodChannel.Result reply() {
        return new MethodChannel.Result() {
            public void success(Object result) { replies.add("success " + result); }
            public void error(String code, String message, Object details) { replies.add("error " + code); }
            public void notImplemented() { replies.add("notImplemented"); }
        };
    }

    private static BridgeWebView webView(AppCompatActivity activity, Class<?> fragment) {
        // Fragments are added with their class name as tag, and the bridge web view is read
        // straight from the AgentWebFragment field.
        return ((AgentWebFragment) activity.getSupportFragmentManager().findFragmentByTag(fragment.getName())).mBridgeWebView;
    }

    /** The page calls a bridge handler; returns the script that carries the answer back to it. */
    private static String page(XWebActivity activity, String handler, String data) {
        WebView web = webView(activity, CustomSettingsFragment.class);
        ShadowWebView shadow = shadowOf(web);
        ((BridgeWebView.Port) shadow.getJavascriptInterface(BridgeWebView.NATIVE_NAME)).send(handler, data, "cb_1");
        ShadowLooper.idleMainLooper();
        return shadow.getLastEvaluatedJavascript();
    }

    /** The answer the page's callback gets, read from WebViewJavascriptBridge._respond("cb_1", answer). */
    private static String answer(String script) throws Exception {
        String prefix = "WebViewJavascriptBridge._respond(\"cb_1\",";
        assertTrue(script, script.startsWith(prefix));
        // The script has the form WebViewJavascriptBridge._respond("cb_1",value). The text between
        // the prefix and the final parenthesis is wrapped as the value of key a so JSONObject can
        // parse it. getString then returns it as text: "loggedOut" yields loggedOut, and the
        // object {"k":"v"} comes back as its JSON text.
        return new JSONObject("{\"a\":" + script.substring(prefix.length(), script.length() - 1) + "}").getString("a");
    }

    @Test
    public void launchWebviewSetsCookiesAndLoadsThePage() {
        XWebActivity activity = launch(null);
        assertEquals("http://127.0.0.1:8080/app/index.html",
                shadowOf(webView(activity, CustomSettingsFragment.class)).getLastLoadedUrl());
        // Each entry of the cookie map is set for cookieUrl before the page loads.
        String cookies = CookieManager.getInstance().getCookie("http://127.0.0.1:8080");
        assertTrue(cookies, cookies.contains("token=t42") && cookies.contains("lang=en"));

        // A second launch with post data; the shadow records the posted URL and body instead of a
        // load.
        launch("a=1&b=2");
        assertEquals("http://127.0.0.1:8080/app/index.html", PostingWebView.postedUrl);
        assertEquals("a=1&b=2", PostingWebView.postedBody);

        // A plain string instead of an argument map is answered with error code launchWebview, so
        // the three replies are two successes and one error, in call order.
        Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor()
                .call("flutter_plugin_xwebview", "launchWebview", "http://127.0.0.1:8080/", reply());
        assertEquals(Arrays.asList("success null", "success null", "error launchWebview"), replies); // each call replies
    }

    @Test
    public void pageGetsTheBridgeAndNativeData() throws Exception {
        XWebActivity activity = launch(null);
        WebView web = webView(activity, CustomSettingsFragment.class);
        ShadowWebView shadow = shadowOf(web);
        // Runs the page-load callbacks and then loads another URL; after that, the last evaluated
        // script must contain the bridge definition.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("http://127.0.0.1:8080/app/next.html");
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge = {"));
        // getNativeData answers with the nativeDataStr passed at launch.
        assertEquals("{\"user\":\"u1\"}", answer(page(activity, "getNativeData", "")));
    }

    @Test
    public void logoutRelaysDartsAnswerAndCloses() throws Exception {
        answers.put("getNativeLogout", "loggedOut");
        XWebActivity activity = launch(null);
        // getNativeLogout is relayed to Dart with null arguments, Dart's answer goes to the page,
        // and the activity finishes.
        assertEquals("loggedOut", answer(page(activity, "getNativeLogout", "")));
        assertTrue(dartCalls.contains("flutter_plugin_xwebview/getNativeLogout null"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passThroughsRelayToDartAndBack() throws Exception {
        answers.put("invokePlugin", "scanned");
        answers.put("socialShare", "shared");
        Map<String, Object> cached = new HashMap<>();
        cached.put("k", "v");
        answers.put("cacheQuery", cached);
        XWebActivity activity = launch(null);
        // These handlers turn the page's JSON data into a map for Dart, shown as {plugin=scan},
        // and pass Dart's answer back. A map answer reaches the page as JSON text.
        assertEquals("scanned", answer(page(activity, "invokePlugin", "{\"plugin\":\"scan\"}")));
        assertEquals("shared", answer(page(activity, "socialShare", "{\"title\":\"t\"}")));
        assertEquals("{\"k\":\"v\"}", answer(page(activity, "cacheQuery", "{\"key\":\"k\"}")));
        assertTrue(dartCalls.toString(), dartCalls.contains("flutter_plugin_xwebview/invokePlugin {plugin=scan}"));
        assertTrue(dartCalls.contains("flutter_plugin_xwebview/socialShare {title=t}"));
        assertTrue(dartCalls.contains("flutter_plugin_xwebview/cacheQuery {key=k}"));

        // Without an entry, the fake Dart handler answers notImplemented and the page receives a
        // fixed not-found message instead.
        answers.remove("invokePlugin");
        assertEquals("插件未找到", answer(page(activity, "invokePlugin", "{\"plugin\":\"none\"}")));
    }

    @Test
    public void galleryPictureComesBackResizedAsBase64() throws Exception {
        // Storage permission is granted so the gallery handler starts the pick without asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        XWebActivity activity = launch(null);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The 1600×1000 source comes back as 800×500, halved in each dimension, which keeps
            // the 16:10 ratio.
            Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page(activity, "getImageFromGallery", "");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked file's URI as the result of the pick request; idling lets the
        // handler encode the image and respond to the page.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
        // The answer is JSON whose img field holds the image bytes in Base64; decoding them gives
        // the bitmap the page received.
        byte[] png = Base64.decode(new JSONObject(answer(shadowOf(webView(activity, CustomSettingsFragment.class))
                .getLastEvaluatedJavascript())).getString("img"), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(800, sent.getWidth());
        assertEquals(500, sent.getHeight());
    }

    @Test
    public void waterMarkIsShownAndRemoved() {
        XWebActivity activity = launch(null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        page(activity, "setWaterMark", "{\"warterMark\":\"u1 2024\",\"isShow\":true}");
        // With isShow true, a second child whose background is a WatermarkDrawable is added over
        // the page; with false it is removed, leaving only the page.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1).getBackground() instanceof WatermarkDrawable);
        page(activity, "setWaterMark", "{\"warterMark\":\"u1 2024\",\"isShow\":false}");
        assertEquals(1, content.getChildCount());
    }

    /** Drawing the watermark ends even for empty text, and leaves the canvas as it found it. */
    @Test
    public void waterMarkDrawingEndsAndRestoresTheCanvas() throws Exception {
        XWebActivity activity = launch(null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        page(activity, "setWaterMark", "{\"warterMark\":\"u1 2024\",\"isShow\":true}");
        Drawable mark = content.getChildAt(1).getBackground();
        // Draws into a 400×300 bitmap. Afterwards the canvas matrix must be the identity again, so
        // any rotation or translation used for the text has been undone.
        mark.setBounds(0, 0, 400, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        mark.draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());

        // After the text is set to empty, the same drawable is drawn on a daemon thread joined for
        // at most 10 s. A draw that never returns then fails the assertion instead of hanging the
        // whole run.
        page(activity, "setWaterMark", "{\"warterMark\":\"\",\"isShow\":true}");
        Thread draw = new Thread(() -> mark.draw(canvas));
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        assertFalse("drawing an empty watermark never ends", draw.isAlive());
    }

    @Test
    public void commonActivityOpensTheFragmentOfItsType() {
        // TYPE_KEY 1024 selects the JS bridge fragment, which loads the bundled demo page. 64
        // selects the custom indicator fragment, whose view has the indicator as its second child.
        // ContainerActivity loads the url_key extra in EasyWebFragment.
        CommonActivity common = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra(CommonActivity.TYPE_KEY, 1024)).setup().get();
        assertEquals("file:///android_asset/jsbridge/demo.html",
                shadowOf(webView(common, JsbridgeWebFragment.class)).getLastLoadedUrl());

        common = Robolectric.buildActivity(CommonActivity.class,
                new Intent().putExtra(CommonActivity.TYPE_KEY, 64)).setup().get();
        ViewGroup page = (ViewGroup) common.getSupportFragmentManager()
                .findFragmentByTag(CustomIndicatorFragment.class.getName()).getView();
        assertTrue(page.getChildAt(1) instanceof BaseIndicatorView);

        ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class,
                new Intent().putExtra("url_key", "http://127.0.0.1:8080/easy.html")).setup().get();
        assertEquals("http://127.0.0.1:8080/easy.html",
                shadowOf(webView(container, EasyWebFragment.class)).getLastLoadedUrl());
    }
}
