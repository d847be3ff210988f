package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * back-end server (stubs/localserver) on 127.0.0.1. "setup" names Runnable classes run before the
 * start (devices to install); a reply that comes from a background thread is waited for (2 s at most).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private Activity top;

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example")))));
        JSONObject answers = input.optJSONObject("answers");
        JSONObject server = input.optJSONObject("server");
        if (server != null) {
            LocalServer local = LocalServer.start(server.optInt("port"), new File(server.optString("root", ".")));
            System.out.println("server: " + local.url("/"));
        }
        JSONArray setup = input.optJSONArray("setup");
        for (int i = 0; setup != null && i < setup.length(); i++) {
            ((Runnable) Class.forName(setup.getString(i)).getDeclaredConstructor().newInstance()).run();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        top = main;
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        dart.setDartHandler((channel, call, result) -> {
            String key = channel + "/" + call.method;
            System.out.println("native -> Dart: " + key + " " + JSONObject.wrap(call.arguments));
            if (answers != null && answers.has(key)) {
                result.success(toJava(answers.opt(key)));
            } else {
                result.notImplemented();
            }
        });
        JSONArray calls = input.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("channel") + "/" + call.getString("method");
            boolean[] replied = {false};
            dart.call(call.getString("channel"), call.getString("method"), toJava(call.opt("arguments")),
                    new MethodChannel.Result() {
                        public void success(Object result) {
                            replied[0] = true;
                            System.out.println("reply " + name + ": " + JSONObject.wrap(result));
                        }

                        public void error(String code, String message, Object details) {
                            replied[0] = true;
                            System.out.println("error " + name + ": " + code + " " + message);
                        }

                        public void notImplemented() {
                            replied[0] = true;
                            System.out.println("notImplemented " + name);
                        }
                    });
            settle();
            for (int t = 0; !replied[0] && t < 100; t++) {
                Thread.sleep(20);
                settle();
            }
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

    /** Runs posted work and opens each activity the app started, as Android would. */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("started intent: " + next);
                continue;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, next).setup().visible().get();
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
