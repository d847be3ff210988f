/*
 * Drives the csc_scan_picture_plugin channel from a started MainActivity. Each test sends scanCode
 * or ScanOrPicture, opens the scanner activity the plug-in started, and shows it QR codes through
 * CameraDevice. It then checks the replies gathered in replies and the calls the plug-in made to
 * the Dart side, gathered in dartCalls. For ScanOrPicture, each test's fake Dart handler decides
 * per code whether a lookup finds it: it answers with the code itself, with an empty code, with an
 * error or with notImplemented. Before each test the camera permission is granted and
 * FileProvider's static folder cache is emptied.
 */
package com.belribex.csc_scan_picture_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belribex.app.MainActivity;
import com.belribex.example.CameraDevice;
import com.belribex.scancode.ui.activity.ContinuousCaptureActivity;
import com.belribex.scancode.ui.activity.ScanCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/** From the start: csc_scan_picture_plugin's scanCode and ScanOrPicture, frames rendered with ZXing. */
@RunWith(RobolectricTestRunner.class)
public class CscScanPicturePluginTest {
    private MainActivity main;
    private DartExecutor dart;
    /**
     * Every reply the plug-in sends to a call made through call(), in order; an error adds its
     * code and notImplemented adds a marker string.
     */
    private final List<Object> replies = new ArrayList<>();
    /**
     * What the plug-in sent to the fake Dart side, as each test's handler records it: either the
     * bare arguments, or a map of method and args.
     */
    private final List<Map<String, Object>> dartCalls = new ArrayList<>();

    @Before
    public void start() {
        // Granted before MainActivity is built, so the first scan finds the camera allowed; one
        // test denies it later to check the refusal path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraDevice.install();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = main.getFlutterEngine().getDartExecutor();
    }

    /** FileProvider keeps the folders it resolved in a static cache; each test has new folders. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static field, so it is reached by reflection; get(null) reads the
        // static value and clear() empties it in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Replies are appended to replies rather than returned, because ScanOrPicture only answers
     * later, when submit is clicked or the scanner's result comes back.
     */
    private void call(String method, Object arguments) {
        dart.call("csc_scan_picture_plugin", method, arguments, new MethodChannel.Result() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
    }

    /** Opens the screen the last call started, as Android would. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The check fails fast if the plug-in started a different screen. The activity is built
        // from the very intent that was started, so it sees the plug-in's extras.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    @Test
    public void scanCodeRepliesTheScannedCode() throws Exception {
        call("scanCode", null);
        // The intent is kept so that receiveResult can pair the scanner's result with the request
        // MainActivity made.
        Intent started = shadowOf(main).getNextStartedActivity();
        ScanCaptureActivity scanner = open(ScanCaptureActivity.class, started);
        CameraDevice.showQrCode(scanner, "https://127.0.0.1/item/42");
        // Hands the scanner's result code and data back to MainActivity as if the scanner had
        // finished; that is what makes the plug-in reply to scanCode.
        shadowOf(main).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Map<String, String> expected = new HashMap<>();
        expected.put("scanType", "QR_CODE");
        expected.put("result", "https://127.0.0.1/item/42");
        // Exactly one reply, a map of the ZXing format name and the decoded text.
        assertEquals(List.of(expected), replies);
    }

    /** A cancelled scan, and a scan without the camera permission, reply null. */
    @Test
    public void scanCodeRepliesNullWhenCancelledOrWithoutCamera() throws Exception {
        call("scanCode", null);
        Intent started = shadowOf(main).getNextStartedActivity();
        open(ScanCaptureActivity.class, started);
        // A cancel carries no data intent.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call("scanCode", null);
        // Two nulls: one for the cancelled scan and one for the call made after the camera was
        // denied.
        assertEquals(Arrays.asList(null, null), replies);
    }

    /** A lookup that fails gets the not-found toast, and scanning goes on. */
    @Test
    public void scanOrPictureGoesOnAfterAFailedLookup() throws Exception {
        // Records each lookup's arguments, fails only code B-2 with an error, and answers every
        // other code with notImplemented; both outcomes leave the code unfound.
        dart.setDartHandler((channel, call, result) -> {
            dartCalls.add((Map<String, Object>) call.arguments);
            if ("B-2".equals(((Map<String, Object>) call.arguments).get("code"))) {
                result.error("offline", null, null);
            } else {
                result.notImplemented();
            }
        });
        call("ScanOrPicture", new HashMap<>(Map.of("title", "Check", "cameraOrNot", false)));
        ContinuousCaptureActivity scanner = open(ContinuousCaptureActivity.class, shadowOf(main).getNextStartedActivity());
        CameraDevice.showQrCode(scanner, "B-2");
        // The error for B-2 shows the no-result toast instead of ending the scan.
        assertEquals(scanner.getString(R.string.csc_scan_no_result), ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion sees only a toast raised for A-1.
        ShadowToast.reset();
        CameraDevice.showQrCode(scanner, "A-1");
        // Index 1 proves a second lookup went to Dart after the failed one; A-1's notImplemented
        // ends in the same no-result toast.
        assertEquals("A-1", dartCalls.get(1).get("code"));
        assertEquals(scanner.getString(R.string.csc_scan_no_result), ShadowToast.getTextOfLatestToast());
    }

    /** A code scanned while the photo is compressed does not take over the photo. */
    @Test
    public void scanOrPictureUploadsThePhotoWithItsOwnCode() throws Exception {
        dart.setDartHandler((channel, call, result) -> {
            Map<String, Object> args = (Map<String, Object>) call.arguments;
            dartCalls.add(Map.of("method", call.method, "args", args));
            Map<String, Object> answer = new HashMap<>(args);
            // The code is echoed for A-1 and for every uploadImg call, and blanked otherwise, so
            // the late C-3 lookup finds nothing and cannot claim the photo.
            answer.put("code", "A-1".equals(args.get("code")) || call.method.equals("uploadImg") ? args.get("code") : "");
            result.success(answer);
        });
        call("ScanOrPicture", new HashMap<>(Map.of("title", "Check", "cameraOrNot", true)));
        ContinuousCaptureActivity scanner = open(ContinuousCaptureActivity.class, shadowOf(main).getNextStartedActivity());
        CameraDevice.showQrCode(scanner, "A-1");
        // One simulated second lets the scanner's delayed steps after a found code run; by then it
        // has started the image-capture intent that the next line answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CameraDevice.takePhoto(scanner, shadowOf(scanner).getNextStartedActivity());
        // The next code comes in before the compressed photo is handed on (the main looper has not run).
        Field callback = ContinuousCaptureActivity.class.getDeclaredField("callback");
        // callback is private, so it is read by reflection; calling barcodeResult directly
        // delivers C-3 without draining the main looper.
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result("C-3", null, null, BarcodeFormat.QR_CODE), null));
        // Compression runs off the main thread, so the loop sleeps 20 ms and drains the main
        // looper up to 200 times (about 4 seconds) until three Dart calls are recorded; the third
        // must be the upload.
        for (int i = 0; i < 200 && dartCalls.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("uploadImg", dartCalls.get(2).get("method"));
        // The upload carries A-1, the code the photo was taken for, not the C-3 that arrived in
        // between.
        assertEquals("A-1", ((Map<String, Object>) dartCalls.get(2).get("args")).get("code"));
    }

    @Test
    public void scanOrPictureQueriesEachCodeUploadsThePhotoAndSubmits() throws Exception {
        dart.setDartHandler((channel, call, result) -> {
            Map<String, Object> args = (Map<String, Object>) call.arguments;
            dartCalls.add(Map.of("method", call.method, "args", args));
            Map<String, Object> answer = new HashMap<>(args);
            // Lookups find only A-1, with a skuName; every other method, here the upload, is
            // answered with an image URL.
            if (call.method.equals("queryCodeInfo")) {
                answer.put("code", args.get("code").equals("A-1") ? "A-1" : "");
                answer.put("skuName", "Sku one");
            } else {
                answer.put("imagePath", "https://127.0.0.1/img/a1.jpg");
            }
            result.success(answer);
        });
        Map<String, Object> args = new HashMap<>();
        args.put("title", "Check");
        args.put("cameraOrNot", true);
        args.put("planBasicId", "P7");
        args.put("status", "1");
        args.put("depotId", "D9");
        call("ScanOrPicture", args);
        ContinuousCaptureActivity scanner = open(ContinuousCaptureActivity.class, shadowOf(main).getNextStartedActivity());

        // B-2's lookup returns an empty code, which raises the no-result toast and takes no photo.
        CameraDevice.showQrCode(scanner, "B-2");
        assertEquals(scanner.getString(R.string.csc_scan_no_result), ShadowToast.getTextOfLatestToast());
        CameraDevice.showQrCode(scanner, "A-1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent capture = shadowOf(scanner).getNextStartedActivity();
        // A found code with cameraOrNot true makes the scanner ask for a photo through the
        // standard capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        CameraDevice.takePhoto(scanner, capture);
        for (int i = 0; i < 200 && dartCalls.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Map<String, Object> upload = (Map<String, Object>) dartCalls.get(2).get("args");
        assertEquals("uploadImg", dartCalls.get(2).get("method"));
        assertEquals("A-1", upload.get("code"));
        // The imagePath sent to uploadImg is a local file: the compressed photo written into the
        // scanner's cache folder, checked to be non-empty.
        File compressed = new File((String) upload.get("imagePath"));
        assertTrue(compressed.getParent().equals(scanner.getCacheDir().getPath()) && compressed.length() > 0);
        // The first lookup sends only code, planBasicId and status; title, cameraOrNot and depotId
        // from the start arguments are not passed on.
        assertEquals(Map.of("code", "B-2", "planBasicId", "P7", "status", "1"), dartCalls.get(0).get("args"));

        // Submit answers the original ScanOrPicture call and finishes the scanner. The reply holds
        // msg, depotId from the start arguments, and result as a JSON array string with one object
        // of code and imgUrl per found code. Here that is A-1 with the URL Dart returned for its
        // upload.
        scanner.findViewById(R.id.submit_tv).performClick();
        Map<String, Object> reply = (Map<String, Object>) replies.get(0);
        assertEquals("success", reply.get("msg"));
        assertEquals("D9", reply.get("depotId"));
        JSONArray codes = new JSONArray((String) reply.get("result"));
        assertEquals(1, codes.length());
        assertEquals("A-1", codes.getJSONObject(0).getString("code"));
        assertEquals("https://127.0.0.1/img/a1.jpg", codes.getJSONObject(0).getString("imgUrl"));
        assertTrue(scanner.isFinishing());
    }

    /** A code already in the list is refused with a toast, and submit sends it once. */
    @Test
    public void scanOrPictureKeepsEachCodeOnce() throws Exception {
        dart.setDartHandler((channel, call, result) -> {
            Map<String, Object> answer = new HashMap<>((Map<String, Object>) call.arguments);
            // Every code is found except B-2, which comes back blank.
            answer.put("code", "B-2".equals(answer.get("code")) ? "" : answer.get("code"));
            result.success(answer);
        });
        Map<String, Object> args = new HashMap<>();
        args.put("title", "Check");
        args.put("cameraOrNot", false);
        call("ScanOrPicture", args);
        ContinuousCaptureActivity scanner = open(ContinuousCaptureActivity.class, shadowOf(main).getNextStartedActivity());
        CameraDevice.showQrCode(scanner, "A-1");
        scanner.findViewById(R.id.scan_continue_tv).performClick();
        CameraDevice.showQrCode(scanner, "B-2");
        // A-1 is refused with the repeat toast, because it is already in the list; the unfound B-2
        // between them does not change that.
        CameraDevice.showQrCode(scanner, "A-1");
        assertEquals(scanner.getString(R.string.csc_repeat_code), ShadowToast.getTextOfLatestToast());
        scanner.findViewById(R.id.submit_tv).performClick();
        // One entry: A-1 once, and B-2 never added.
        assertEquals(1, new JSONArray((String) ((Map<String, Object>) replies.get(0)).get("result")).length());
    }
}
