/*
 * Runs a camera scanning screen for stock checking: it reads the title, request parameters,
 * already-checked codes, token and URL from the launching intent. It fetches the stock code list
 * once, and each new 15-character scan is checked against it. Scanned codes go into one shared set
 * that drives the on-screen counts and the reply. Leaving through the toolbar or the list button
 * replies once through BgaQrcodePlugin.globalResult and then finishes. The camera follows
 * onStart/onStop, and permission callbacks restart it once access is granted.
 */
package com.rensanor.bgaqrcode.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.rensanor.bgaqrcode.BgaQrcodePlugin;
import com.rensanor.bgaqrcode.R;
import com.rensanor.bgaqrcode.model.api.ApiClient;
import com.rensanor.bgaqrcode.model.entity.Ime;
import com.rensanor.bgaqrcode.util.ActivityCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScanQRCodeActivity extends AppCompatActivity implements QRCodeView.Delegate, EasyPermissions.PermissionCallbacks, View.OnClickListener {
    private static final String TAG = ScanQRCodeActivity.class.getSimpleName();
    private ZXingView mZXingView;
    private TextView imeTxt;
    private TextView imeList;
    private TextView toolbarTitle;
    private ImageView flashLight;
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;
    private TextView imeIndex;
    private ImageView keyBoard;
    private TextView isInStock;
    private TextView totalCount;
    /**
     * Scanned codes, seeded from the "hasCheckIme" extra; being a set, a repeated scan adds
     * nothing and is not counted twice.
     */
    private Set<String> imes;
    private Integer scanCount = 0;
    private boolean flashlightOpen = false;
    /**
     * Filled by loadData from each record's ime and ime2 values; a code counts as in stock if
     * either set holds it.
     */
    private Set<String> totalImes = new HashSet<>();
    private Set<String> totalImes2 = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Lets the layout extend behind the status and navigation bars, which the transparent
            // colours below then show through.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the transparent bar colours below have no
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);//表示该Window需要绘制背景
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);

        }
        setContentView(R.layout.activity_test_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        imeTxt = findViewById(R.id.imeTxt);
        imeList = toolbar.findViewById(R.id.imeList);
        toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        //闪光灯
        flashLight = findViewById(R.id.flashLight);
        imeIndex = findViewById(R.id.imeIndex);
        keyBoard = findViewById(R.id.keyBoard);
        isInStock = findViewById(R.id.isInStock);
        totalCount = findViewById(R.id.totalCount);

        String toolbarTitleTxt = getIntent().getStringExtra("toolbarTitle");
        // Unchecked cast: this map is sent as the request body in loadData and read for "depotIds"
        // when replying or opening the form.
        final Map<String, String> param = (Map<String, String>) getIntent().getSerializableExtra("param");
        ArrayList<String> imeArrayList = getIntent().getStringArrayListExtra("hasCheckIme");
        // A missing extra gives an empty set, so a fresh session starts at zero scanned.
        imes = imeArrayList != null ? new HashSet<>(imeArrayList) : new HashSet<>();
        if (toolbarTitleTxt != null && !toolbarTitleTxt.isEmpty()) {
            toolbarTitle.setText(toolbarTitleTxt);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        //设置lightFlash点击事件
        flashLight.setOnClickListener(this);
        keyBoard.setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {//返回点击事件
            @Override
            public void onClick(View view) {
                // Once finish() has run, a second tap must not reply to globalResult again.
                if (isFinishing()) {
                    return; // already replied
                }
                // With nothing scanned the screen replies null straight away; otherwise the user
                // confirms first.
                if (imes.size() == 0) {
                    BgaQrcodePlugin.globalResult.success(null);
                    finish();
                } else {
                    showNormalDialog();
                }

            }
        });


        imeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFinishing()) {
                    return; // already replied
                }
                // The reply holds "data", a list copy of all scanned codes, and "depotId" taken
                // from the request parameters.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("data", new ArrayList<>(imes));
                resultMap.put("depotId", param.get("depotIds"));
                BgaQrcodePlugin.globalResult.success(resultMap);
                finish();
            }
        });

        //设置扫描二维码的代理
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);
        // The stock request goes out before the permission check, so it does not wait on camera
        // access.
        loadData(param);
        // Registered here and removed in onDestroy.
        ActivityCollector.getInstance().pushOneActivity(this);
        requestCodeQRCodePermissions();
    }

    public void loadData(Map<String, String> param) {

        String token = getIntent().getStringExtra("token");
        String modelUrl = getIntent().getStringExtra("url");
        // Without a token no request is made; both stock sets stay empty, every scan then shows as
        // not in stock and the unchecked count is never written.
        if (token == null) {
            return;
        }
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + token);
        // The URL comes whole from the intent; the parameters travel as the POST body, not as
        // query values.
        Call<List<Ime>> call = ApiClient.service.getImeList2(modelUrl, header, param);
        call.enqueue(new Callback<List<Ime>>() {
            @Override
            public void onResponse(Call<List<Ime>> call, Response<List<Ime>> response) {
                if (response.isSuccessful()) {

                    List<Ime> imeList = response.body();
                    for (Ime ime : imeList) {
                        totalImes.add(ime.getIme());
                        totalImes2.add(ime.getIme2());
                    }
                    Log.i(TAG, totalImes.toString());
                    // Codes seeded from "hasCheckIme" may already be present before any scan, so
                    // the counters are shown as soon as stock arrives.
                    imeIndex.setText("" + imes.size());

                    List<String> result = new ArrayList<>(imes);
                    if (result.size() > 0) {
                        // Shows whichever code the set iterates first, not necessarily the last
                        // one scanned.
                        imeTxt.setText("串码：" + result.get(0));
                    }
                    // Unchecked stock is total stock minus scanned codes found in either set; for
                    // example, 10 records with 3 scans, 2 of them in stock, shows 8.
                    int unchecked = totalImes.size();
                    for (int j = 0; j < result.size(); j++) {
                        if (totalImes.contains(result.get(j)) || totalImes2.contains(result.get(j)))
                            unchecked--;
                    }
                    totalCount.setText("未核对库存：" + unchecked + "台");

                } else {
                    try {
                        // Failed responses are only logged; the counters keep their layout values.
                        Log.d(TAG, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Ime>> call, Throwable t) {
                Log.d(TAG, t.toString());
            }
        });

    }

    /**
     * Confirming replies null, the same as leaving with nothing scanned, and discards the scanned
     * codes; the other button only closes the dialog so scanning continues.
     */
    private void showNormalDialog() {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setTitle("退出确认");
        normalDialog.setMessage("您正在进行盘点，确认退出?");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        BgaQrcodePlugin.globalResult.success(null);
                        finish();
                    }
                });
        normalDialog.setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // 显示
        normalDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopCamera in onStop, so the camera is held only while the screen is
        // visible.
        mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy(); // 销毁二维码扫描控件
        ActivityCollector.getInstance().popOneActivity(this);
        super.onDestroy();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms as scan feedback.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {

        // Only 15-character results are accepted; anything else, including null, shows a format
        // toast and is not recorded.
        if (result != null && result.length() == 15) {
            int unchecked = totalImes.size();
            // add returns false for a code already in the set, so a repeat scan updates no text
            // and gives no sound or vibration.
            if (imes.add(result)) {
                if (totalImes.contains(result) || totalImes2.contains(result)) {
                    isInStock.setText("串码在库中");
                } else {
                    isInStock.setText("串码不在库中");
                }
                // Recounts over every scanned code rather than adjusting the last shown value, so
                // the figure always matches the current set.
                List<String> scanned = new ArrayList<>(imes);
                for (int j = 0; j < scanned.size(); j++) {
                    if (totalImes.contains(scanned.get(j)) || totalImes2.contains(scanned.get(j)))
                        unchecked--;
                }
                imeIndex.setText("" + imes.size());
                imeTxt.setText("串码：" + result);
                totalCount.setText("未核对库存：" + unchecked + "台");
                vibrate();
                // A failure to play the notification sound is swallowed so the scan still
                // completes.
                try {
                    RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                } catch (Exception e) {
                }
            }
        } else {
            Toast.makeText(ScanQRCodeActivity.this, "串码格式不正确", Toast.LENGTH_SHORT).show();
        }

        // Runs on every path, valid or not, so recognition resumes for the next code.
        mZXingView.startSpot();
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
        int id = v.getId();
        if (id == R.id.flashLight) {
            // The flashlight state is tracked only here; each tap flips it and sends the matching
            // open or close call.
            flashlightOpen = !flashlightOpen;
            if (flashlightOpen) {
                mZXingView.openFlashlight();
            } else {
                mZXingView.closeFlashlight();
            }
        } else if (id == R.id.keyBoard) {
            // Opens the manual-entry form with the depot id, the title as depot name and a copy of
            // the scanned codes; it is started without expecting a result.
            final Map<String, String> param = (Map<String, String>) getIntent().getSerializableExtra("param");
            String toolbarTitleTxt = getIntent().getStringExtra("toolbarTitle");
            ArrayList<String> hasCheckIme = new ArrayList<>(imes);
            Intent intent = new Intent(this, FormActivity.class);
            intent.putExtra("depotId", param.get("depotIds"));
            intent.putExtra("depotName", toolbarTitleTxt);
            intent.putStringArrayListExtra("hasCheckIme", hasCheckIme);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts recognition whatever the request code or result.
        mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions routes the outcome to onPermissionsGranted/onPermissionsDenied and to
        // the @AfterPermissionGranted method below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The camera failed to open in onStart while the permission was missing.
        mZXingView.startCamera();
        mZXingView.startSpotAndShowRect();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /**
     * When all requested permissions are granted, EasyPermissions calls this again; hasPermissions
     * is then true and nothing more is requested.
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQRCodePermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        }
    }


}
