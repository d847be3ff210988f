package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belribex.app.MainActivity;
import com.journeyapps.barcodescanner.CameraPreview;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import localserver.LocalServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The start (README): plays the host's and the Dart side's part. It starts MainActivity under
 * Robolectric, sends the channel calls of the JSON file named by -Dexample=FILE, answers the
 * native-to-Dart calls from that file's "answers" ("channel/method": value), prints every reply,
 * every native-to-Dart call, the top activity and its view texts, and saves the screen as PNG
 * where the file names "screenshot". With "server": {"port", "root"} it first starts the local
 * back-end server (stubs/localserver) on 127.0.0.1; with "broker": {"port"} an MQTT broker (moquette)
 * there. "setup" names Runnable classes run before the start (devices to install); "permissions"
 * lists the permissions the user has granted. After a call, a reply from a background thread is
 * waited for (2 s at most), then the call's "wait" (ms). A call entry may instead be a step:
 * {"frame": TEXT} (the camera shows TEXT as a QR code), {"photo": true} (the camera app takes the
 * photo the app asked for), {"screenshot": PNG} (saves the screen showing then), {"click": ID_NAME}
 * (taps that view of the showing dialog, else of the top screen), {"publish": {"topic", "payload"}}
 * (sent to the broker), {"tapNotification": index}, each with an optional "wait" (ms; the app's
 * clock runs too). A screen that finishes hands its result back to the one that started it.
 * "answersInTurn" ("channel/method": [values]) answers successive calls with successive values
 * before "answers" does. Started services run; toasts, a dialog left showing and posted
 * notifications are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private Activity top;
    private LocalServer local;

    @Test
    public void run() throws Exception {
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("example")))));
        JSONObject answers = input.optJSONObject("answers");
        JSONObject inTurn = input.optJSONObject("answersInTurn");
        JSONObject server = input.optJSONObject("server");
        if (server != null) {
            local = LocalServer.start(server.optInt("port"), new File(server.optString("root", ".")));
            System.out.println("server: " + local.url("/"));
        }
        JSONArray setup = input.optJSONArray("setup");
        for (int i = 0; setup != null && i < setup.length(); i++) {
            ((Runnable) Class.forName(setup.getString(i)).getDeclaredConstructor().newInstance()).run();
        }
        JSONObject broker = input.optJSONObject("broker");
        if (broker != null) {
            Properties props = new Properties();
            props.setProperty("host", "127.0.0.1");
            props.setProperty("port", String.valueOf(broker.optInt("port", 1883)));
            props.setProperty("persistence_enabled", "false");
            props.setProperty("telemetry_enabled", "false");
            new Server().startServer(new MemoryConfig(props));
            brokerUri = "tcp://127.0.0.1:" + broker.optInt("port", 1883);
            System.out.println("broker: " + brokerUri);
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
            for (int t = 0; !replied[0] && t < 100; t++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            Thread.sleep(call.optLong("wait"));
            settle();
        }
        for (Notification n : notifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (local != null && !local.sensors.events().isEmpty()) {
            System.out.println("analytics server received: " + local.sensors.events());
        }
        System.out.println("top activity: " + top.getClass().getName());
        List<String> texts = new ArrayList<>();
        collectTexts(top.getWindow().getDecorView(), texts);
        System.out.println("view texts: " + texts);
        String png = input.optString("screenshot", "");
        if (!png.isEmpty()) {
            screenshot(png);
        }
    }

    /** Saves the top screen as a PNG. */
    private void screenshot(String png) throws Exception {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private String brokerUri;

    private final List<Activity> screens = new ArrayList<>();
    private final List<Intent> starts = new ArrayList<>();
    private Intent outside;
    private int toasts;

    /** A step that is not a channel call (see the class comment). */
    private void step(JSONObject step) throws Exception {
        if (step.has("frame")) {
            if (CameraDevice.find(top.getWindow().getDecorView(), CameraPreview.class) != null) {
                CameraDevice.showQrCode(top, step.getString("frame"));
            } else {
                showToCamera(top, step.getString("frame"));
            }
        }
        if (step.has("photo")) {
            shadowMainLooper().idleFor(Duration.ofSeconds(2));
            settle();
            CameraDevice.takePhoto(top, outside);
            System.out.println("photo taken");
        }
        if (step.has("screenshot")) {
            screenshot(step.getString("screenshot"));
        }
        if (step.has("click")) {
            click(step.getString("click"));
        }
        long end = System.currentTimeMillis() + step.optLong("wait");
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the app's clock runs too
            Thread.sleep(50);
        }
        JSONObject publish = step.optJSONObject("publish");
        if (publish != null) {
            MqttClient client = new MqttClient(brokerUri, "example", new MemoryPersistence());
            client.connect();
            client.publish(publish.getString("topic"), publish.get("payload").toString().getBytes(StandardCharsets.UTF_8), 1, false);
            client.disconnect();
            System.out.println("published to " + publish.getString("topic"));
        }
        if (step.has("tapNotification")) {
            notifications().get(step.getInt("tapNotification")).contentIntent.send();
        }
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Runs posted work, runs each service, opens each activity the app started and hands each
     * finished one's result back to the one below, as Android would; prints toasts and the texts of
     * a dialog left showing.
     */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog texts: " + texts);
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent() == null) {
                System.out.println("started service intent: " + service);
                continue;
            }
            Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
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

    private void click(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
        root.findViewById(top.getResources().getIdentifier(idName, "id", top.getPackageName())).performClick();
        System.out.println("click " + idName);
    }

    /**
     * The camera device: renders text as a QR code with ZXing's encoder into an NV21 preview frame
     * and hands it to the screen's camera preview callback (the scanner view); then a second passes.
     */
    public static void showToCamera(Activity activity, String text) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Camera.PreviewCallback) {
                ((Camera.PreviewCallback) view).onPreviewFrame(frame, camera);
            } else if (view instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
                    views.add(((ViewGroup) view).getChildAt(j));
                }
            }
        }
        camera.release();
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            texts.add("progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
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
