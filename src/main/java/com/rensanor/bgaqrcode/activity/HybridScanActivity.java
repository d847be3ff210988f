/*
 * Runs a continuous QR scan that collects each distinct decoded text and returns them as a list
 * through BgaQrcodePlugin.globalResult when the user taps the toolbar or the complete button. The
 * camera starts in onStart if CAMERA permission is already held, or once the permission request is
 * granted, and it stops in onStop. Each new result is added to a set, shown with the running
 * count, and announced by the notification sound and a short vibration; repeat reads are ignored.
 * The hasFinish flag lets the reply be sent at most once, and the back arrow leaves without
 * replying.
 */
package com.rensanor.bgaqrcode.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.rensanor.bgaqrcode.BgaQrcodePlugin;
import com.rensanor.bgaqrcode.R;
import com.rensanor.bgaqrcode.util.ActivityCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HybridScanActivity extends AppCompatActivity implements QRCodeView.Delegate, View.OnClickListener {

    private static final String TAG = HybridScanActivity.class.getSimpleName();
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1000; // 系统相机权限请求码
    private QRCodeView qrCodeView;

    /**
     * Set by the first exit path taken; every exit checks it, so a second tap neither finishes
     * again nor calls success a second time.
     */
    private boolean hasFinish;
    /**
     * Tracks only what this screen last asked for, starting from off, and is flipped on each
     * flashlight tap.
     */
    private boolean flashlightOpen = false;
    private TextView leftIndexView;
    private TextView rightTextView;
    private TextView toolbarTitle;
    private LinearLayout topTipsLayout;
    /**
     * A HashSet gives de-duplication, so the returned list has no repeats but also keeps no scan
     * order.
     */
    private Set<String> totalScanSet = new HashSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去掉应用的默认标题
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_hybrid_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        topTipsLayout = findViewById(R.id.topTipsLayout);
        topTipsLayout.setVisibility(View.INVISIBLE);
        TextView imeList = toolbar.findViewById(R.id.imeList);
        imeList.setVisibility(View.INVISIBLE);
        leftIndexView = findViewById(R.id.leftIndex);
        rightTextView = findViewById(R.id.topText);
        toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        ImageView flashLight = findViewById(R.id.flashLight);
        TextView complete = findViewById(R.id.complete);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//添加默认的返回图标
        getSupportActionBar().setDisplayShowTitleEnabled(false); //去掉标题
        flashLight.setOnClickListener(this);
        toolbar.setOnClickListener(this);
        complete.setOnClickListener(this);
        qrCodeView = findViewById(R.id.zxingview);
        qrCodeView.setDelegate(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击返回图标响应finish
                if (!hasFinish) {
                    hasFinish = true;
                    finish();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // params is optional; only a String toolBarTitle is applied, and a value of any other type
        // is ignored.
        Map<String, Object> params = (Map<String, Object>) getIntent().getSerializableExtra("params");
        if (params != null) {
            // 设置标题
            if (params.get("toolBarTitle") instanceof String) {
                toolbarTitle.setText((String) params.get("toolBarTitle"));
            }
        }
        ActivityCollector.getInstance().pushOneActivity(this);
        // 检测是否有相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            qrCodeView.startCamera();
            qrCodeView.startSpotAndShowRect();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }

    }
    @Override
    protected void onStop() {
        // Releases the camera whenever the screen leaves view; onStart starts it again on return,
        // subject to the same permission check.
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, where grantResults is empty, leaves the camera off and
        // shows no message.
        boolean hasPermissions = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE && hasPermissions) {
            qrCodeView.startCamera();
            qrCodeView.startSpotAndShowRect();
        }
    }

    @Override
    protected void onDestroy() {
        qrCodeView.onDestroy();
        ActivityCollector.getInstance().popOneActivity(this);
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        if(result != null){
            try {
                // add returns false for a text already collected, so reading the same code again
                // shows no tip and plays no sound; e.g. reads A, B, A leave two entries and a
                // count of 2.
                if(totalScanSet.add(result)){
                    showTopTips(result);
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone rt = RingtoneManager.getRingtone(this, notification);
                    rt.play();
                    vibrate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            Toast.makeText(HybridScanActivity.this, R.string.multi_scan_qr_code_error_tips, Toast.LENGTH_SHORT).show();
        }
        // Runs after every callback, including null results and repeats, so recognition resumes
        // after 1000 ms and scanning goes on until the user exits.
        qrCodeView.startSpotDelay(1000);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.flashLight) {
            flashlightOpen = !flashlightOpen;
            // 开关闪光灯
            if (flashlightOpen) {
                qrCodeView.openFlashlight();
            } else {
                qrCodeView.closeFlashlight();
            }
        }else if(v.getId() == R.id.toolbar){
            if (!hasFinish) {
                hasFinish = true;
                // getScanResult builds a new list from the set, so the reply carries the codes
                // collected up to this tap.
                BgaQrcodePlugin.globalResult.success(getScanResult());
                finish();
            }
        }else if(v.getId() == R.id.complete){
            if (!hasFinish) {
                hasFinish = true;
                BgaQrcodePlugin.globalResult.success(getScanResult());
                finish();
            }
        }
    }

    private ArrayList getScanResult() {
        return new ArrayList(totalScanSet);
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    private void showTopTips(String result) {
        topTipsLayout.setVisibility(View.VISIBLE);
        // The index shows the set size after the add, which is the number of distinct codes
        // collected so far.
        leftIndexView.setText(String.valueOf(totalScanSet.size()));
        rightTextView.setText(getString(R.string.multi_scan_qr_code_title) + "：" + result);
    }
}
