/*
 * Runs zxing-android-embedded's DecoratedBarcodeView for a single decode. onCreate lays out the
 * view, sizes its frame, applies the starting intent's settings and arms a one-shot callback.
 * onResume and onPause start and stop the barcode view along with the activity. The callback
 * beeps, sets the result and finishes.
 */
package com.belribex.scancode.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.belribex.csc_scan_picture_plugin.R;
import com.belribex.scancode.decoding.BeepManager;

import java.util.List;

/**
 * Scans one code and returns it to the caller as the extras "result" (the text) and "scanType"
 * (the barcode format). Optional extras: SCAN_WIDTH and SCAN_HEIGHT (screen size in pixels) size
 * the scan frame, "tip" is the text shown under it.
 */
public class ScanCaptureActivity extends Activity {
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    /**
     * Called on the first decoded code; beepManager is assigned in onCreate before decodeSingle
     * arms this callback, so it is already set here.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            beepManager.playBeepSoundAndVibrate(true, false);
            Intent data = new Intent();
            data.putExtra("result", result.getText());
            data.putExtra("scanType", result.getBarcodeFormat().name());
            setResult(RESULT_OK, data);
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_capture);
        barcodeView = findViewById(R.id.scan_barcode_view);
        Intent intent = getIntent();
        int width = intent.getIntExtra("SCAN_WIDTH", 0);
        int height = intent.getIntExtra("SCAN_HEIGHT", 0);
        if (width > 0 && height > 0) {
            // The square frame is three fifths of the shorter side: SCAN_WIDTH 1080 and
            // SCAN_HEIGHT 1920 give 1080 * 3 / 5 = 648 pixels. If either extra is missing or not
            // positive, the library's default frame stays.
            int side = Math.min(width, height) * 3 / 5;
            barcodeView.getBarcodeView().setFramingRectSize(new Size(side, side));
        }
        // Lets the same intent carry the library's own scan options.
        barcodeView.initializeFromIntent(intent);
        String tip = intent.getStringExtra("tip");
        if (!TextUtils.isEmpty(tip)) {
            barcodeView.setStatusText(tip);
        }
        beepManager = new BeepManager(this);
        barcodeView.decodeSingle(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the barcode view does not consume fall through to the activity's own handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
