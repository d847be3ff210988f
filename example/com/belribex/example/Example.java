package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belribex.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import localserver.LocalServer;

/**
 * The start (README): plays the host's and the Dart side's part. It starts MainActivity under
 * Robolectric, sends the channel calls of the JSON file named by -Dexample=FILE, answers the
 * native-to-Dart calls from that file's "answers" ("channel/method": value), prints every reply,
 * every native-to-Dart call, the top activity and its view texts, and saves the screen as PNG
 * where the file names "screenshot". With "server": {"port", "root"} it first starts the local
 * back-end server (stubs/localserver) on 127.0.0.1. "permissions" lists the permissions the user has
 * granted. A call entry may instead be a step: {"frame": TEXT} (the camera shows TEXT as a QR code),
 * {"photo": true} (the camera app takes the photo the app asked for), {"click": ID_NAME} (taps that
 * view of the top screen) or {"wait": ms} (the app's own threads work on). A screen that finishes
 * hands its result back to the one that started it. "answersInTurn" ("channel/method": [values])
 * answers successive calls with successive values before "answers" does. Toasts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private Activity top;

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example")))));
        JSONObject answers = input.optJSONObject("answers");
        JSONObject inTurn = input.optJSONObject("answersInTurn");
        JSONObject server = input.optJSONObject("server");
        if (server != null) {
            LocalServer local = LocalServer.start(server.optInt("port"), new File(server.optString("root", ".")));
            System.out.println("server: " + local.url("/"));
        }
        JSONArray permissions = input.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.getString(i));
        }
        CameraDevice.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        top = main;
        screens.add(main);
        starts.add(null);
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        dart.setDartHandler((channel, call, result) -> {
            String key = channel + "/" + call.method;
            System.out.println("native -> Dart: " + key + " " + JSONObject.wrap(call.arguments));
            JSONArray turns = inTurn == null ? null : inTurn.optJSONArray(key);
            if (turns != null && turns.length() > 0) {
                result.success(toJava(turns.remove(0)));
            } else if (answers != null && answers.has(key)) {
                result.success(toJava(answers.opt(key)));
            } else {
                result.notImplemented();
            }
        });
        JSONArray calls = input.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (!call.has("channel")) {
                step(call);
                settle();
                continue;
            }
            String name = call.getString("channel") + "/" + call.getString("method");
            dart.call(call.getString("channel"), call.getString("method"), toJava(call.opt("arguments")),
                    new MethodChannel.Result() {
                        public void success(Object result) {
                            System.out.println("reply " + name + ": " + JSONObject.wrap(result));
                        }

                        public void error(String code, String message, Object details) {
                            System.out.println("error " + name + ": " + code + " " + message);
                        }

                        public void notImplemented() {
                            System.out.println("notImplemented " + name);
                        }
                    });
            settle();
        }
        System.out.println("top activity: " + top.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(top.getWindow().getDecorView(), texts);
        System.out.println("view texts: " + texts);
        String png = input.optString("screenshot", "");
        if (!png.isEmpty()) {
            View decor = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    private final List<Activity> screens = new ArrayList<>();
    private final List<Intent> starts = new ArrayList<>();
    private Intent outside;
    private int toasts;

    /** A step on the top screen that is not a channel call (see the class comment). */
    private void step(JSONObject step) throws Exception {
        if (step.has("frame")) {
            CameraDevice.showQrCode(top, step.getString("frame"));
        }
        if (step.has("photo")) {
            shadowMainLooper().idleFor(Duration.ofSeconds(2));
            settle();
            CameraDevice.takePhoto(top, outside);
            System.out.println("photo taken");
        }
        if (step.has("click")) {
            top.findViewById(top.getResources().getIdentifier(step.getString("click"), "id", top.getPackageName())).performClick();
        }
        for (long end = System.currentTimeMillis() + step.optLong("wait"); System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs posted work, opens each activity the app started and hands each finished one's result back
     * to the one below, as Android would.
     */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("started intent: " + next);
                outside = next;
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().visible().get();
            screens.add(top);
            starts.add(next);
            ShadowLooper.idleMainLooper();
        }
        while (screens.size() > 1 && top.isFinishing()) {
            Activity done = screens.remove(screens.size() - 1);
            top = screens.get(screens.size() - 1);
            System.out.println("finished " + done.getClass().getName() + ", result " + shadowOf(done).getResultCode());
            shadowOf(top).receiveResult(starts.remove(starts.size() - 1), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** JSON values as the plain Java objects a Flutter channel delivers. */
    private static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
