/*
 * Hosts a full-screen scanner view and hands the first decoded text back to the caller. onCreate
 * finds the view and makes this activity its delegate, the camera runs from onStart to onStop, and
 * onDestroy releases the view. A successful scan sets the result and finishes, while a camera
 * error is only logged and leaves the screen open.
 */
package com.rensanor.bgaqrcode.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.rensanor.bgaqrcode.R;

/**
 * Scans one code and returns it: RESULT_OK with the extra "codeResult". The optional extra
 * "toolbarTitle" sets the title; the back icon closes without a result.
 */
public class PureScanQRCodeActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private static final String TAG = PureScanQRCodeActivity.class.getSimpleName();
    private QRCodeView qrCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pure_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        String title = getIntent().getStringExtra("toolbarTitle");
        if (title != null) {
            ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(title);
        }
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just run. The
        // built-in title is hidden so that only the toolbar's own TextView shows a title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        qrCodeView = findViewById(R.id.zxingview);
        qrCodeView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        qrCodeView.startCamera();
        // Spotting begins only after the camera is started. Both restart on every onStart, so
        // coming back to the screen resumes scanning.
        qrCodeView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The text goes back under "codeResult" before finish, so the caller receives it with
        // RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra("codeResult", result));
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }
}
