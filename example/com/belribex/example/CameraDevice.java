package com.belribex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

/**
 * The camera, a device, for the scanners under Robolectric: one back camera (Robolectric's
 * ShadowCamera), whose preview gets a surface and frames that show a QR code rendered with ZXing's
 * own encoder. Decoding is zxing-android-embedded's and ZXing's.
 */
public final class CameraDevice {
    private CameraDevice() {
    }

    /** Installs one back camera, and a speaker that plays the scanners' beep; call before a scanner opens. */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Shows a QR code of text to the scanner open in activity until the scanner takes it (its camera
     * closes or the activity finishes).
     */
    public static void showQrCode(Activity activity, String text) throws Exception {
        CameraPreview preview = find(activity.getWindow().getDecorView(), CameraPreview.class);
        CameraInstance first = null;
        for (int i = 0; i < 500; i++) {
            CameraInstance instance = preview.getCameraInstance();
            if (activity.isFinishing() || (first != null && instance != first)) {
                return;
            }
            if (instance != null && first == null) {
                first = instance;
                TextureView view = find(preview, TextureView.class);
                if (view.getSurfaceTexture() == null) {
                    view.setSurfaceTexture(new SurfaceTexture(0));
                }
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
            }
            Camera camera = camera(instance);
            if (camera != null && shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frame(camera, text));
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("the scanner did not take the code " + text);
    }

    /**
     * The camera app: answers an ACTION_IMAGE_CAPTURE intent that activity started by writing a
     * photo (a JPEG of noise, well over 100 KB) to its EXTRA_OUTPUT and returning RESULT_OK.
     */
    public static void takePhoto(Activity activity, Intent capture) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        int[] pixels = new int[1600 * 1200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        photo.setPixels(pixels, 0, 1600, 0, 0, 1600, 1200);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static Camera camera(CameraInstance instance) throws Exception {
        if (instance == null || !instance.isOpen()) {
            return null;
        }
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        return ((CameraManager) manager.invoke(instance)).getCamera();
    }

    /** An NV21 preview frame: the QR code, a third of the shorter side, on white in the middle. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 3;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
