package com.belribex.h5_hybrid_plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belribex.example.CameraDevice;
import com.belribex.scancode.ui.activity.ScanCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** From the start: scanQrCode asks for the camera, opens ScanCaptureActivity and replies {scanType, result}. */
@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

    @Test
    public void scanQrCodeRepliesTheScannedCode() throws Exception {
        CameraDevice.install();
        H5Harness h5 = new H5Harness();
        // A one-element array lets the anonymous callback store the reply; error and
        // notImplemented store markers, so a wrong path fails the final equality check.
        Object[] reply = {null};
        Map<String, Object> args = new HashMap<>();
        args.put("tip", "Scan the code");
        h5.main.getFlutterEngine().getDartExecutor().call(H5HybridPlugin.PLUGIN_NAME, "scanQrCode", args,
                new io.flutter.plugin.common.MethodChannel.Result() {
                    public void success(Object r) { reply[0] = r; }
                    public void error(String code, String message, Object details) { reply[0] = code; }
                    public void notImplemented() { reply[0] = "notImplemented"; }
                });

        // No camera permission yet: the app asks, and the user grants it.
        ShadowActivity.PermissionsRequest asked = shadowOf(h5.main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is set in the shadow application before the permission result arrives, so the
        // granted state and the reported result agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        h5.main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent started = shadowOf(h5.main).getNextStartedActivity();
        assertEquals("Scan the code", started.getStringExtra("tip"));
        ScanCaptureActivity scanner = Robolectric.buildActivity(ScanCaptureActivity.class, started).setup().visible().get();
        CameraDevice.showQrCode(scanner, "https://127.0.0.1/item/7");
        shadowOf(h5.main).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Map<String, String> expected = new HashMap<>();
        expected.put("scanType", "QR_CODE");
        expected.put("result", "https://127.0.0.1/item/7");
        // The reply must be a map holding exactly scanType and result.
        assertEquals(expected, reply[0]);
    }

    /** A denied camera, and a scan left with back, reply null. */
    @Test
    public void scanQrCodeRepliesNullWhenDeniedOrCancelled() throws Exception {
        CameraDevice.install();
        H5Harness h5 = new H5Harness();
        List<Object> replies = new ArrayList<>();
        io.flutter.plugin.common.MethodChannel.Result result = new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object r) { replies.add(r); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        };
        // First call: the permission request is answered with a denial.
        h5.main.getFlutterEngine().getDartExecutor().call(H5HybridPlugin.PLUGIN_NAME, "scanQrCode", new HashMap<>(), result);
        ShadowActivity.PermissionsRequest asked = shadowOf(h5.main).getLastRequestedPermission();
        h5.main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // Second call, with the camera granted: the scanner is built from the started intent, then
        // RESULT_CANCELED with no data stands for leaving with back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        h5.main.getFlutterEngine().getDartExecutor().call(H5HybridPlugin.PLUGIN_NAME, "scanQrCode", new HashMap<>(), result);
        Intent started = shadowOf(h5.main).getNextStartedActivity();
        Robolectric.buildActivity(ScanCaptureActivity.class, started).setup();
        shadowOf(h5.main).receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
        // The same Result object serves both calls, so exactly two nulls in order mean each call
        // replied once, with null.
        assertEquals(Arrays.asList(null, null), replies);
    }
}
