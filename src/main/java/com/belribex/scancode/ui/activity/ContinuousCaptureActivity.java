/*
 * Runs a continuous QR and Code 39 scanning screen whose lookups, photo uploads and final result
 * all go through a Flutter method channel. Each newly decoded text pauses the scanner and is sent
 * as queryCodeInfo with the plan id and status. A found code that is not already listed is added
 * to the shared Constant.codeInfos list and shown with a running count. When photos are enabled,
 * the system camera opens a second later; the photo is compressed with Luban, sent as uploadImg,
 * and the returned image path is stored on the matching entry. Scanning resumes after a repeat, a
 * miss, a failed lookup, the camera's return or the continue button, and submit hands the list as
 * JSON to the plugin's pending result before closing.
 */
package com.belribex.scancode.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.DecodeHintManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.belribex.csc_scan_picture_plugin.CscScanPicturePlugin;
import com.belribex.csc_scan_picture_plugin.R;
import com.belribex.scancode.constant.Constant;
import com.belribex.scancode.decoding.BeepManager;
import com.belribex.scancode.model.CodeInfo;
import com.quick.core.util.common.DateUtil;
import com.quick.core.util.io.FileSavePath;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Performs continuous scanning, optionally taking a photo after each scanned code.
 */
public class ContinuousCaptureActivity extends Activity {
    public static final String TAG = "ContinuousCapture";
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    /**
     * Text of the most recent decode. The callback drops any decode equal to it, so the same code
     * is ignored until a different one is read, even after it was not found and the scanner
     * resumed.
     */
    private String lastText;
    /**
     * 层叠布局
     */
    private RelativeLayout relativeLayout;
    private TextView scanResultTipTv1, scanResultTipTv2, scanTipTv1, scanTipTv2, submitTv, titleTv;
    private ImageView scanTipIv;
    private Button cameraBtn, continusBtn;
    /**
     * 扫码之后是否拍照
     */
    private boolean cameraOrNot;
    /**
     * 编码
     */
    private String code;
    /**
     * 标题
     */
    private String title;
    /**
     * 头标
     */
    private String planBasicId;
    /**
     * 状态
     */
    private String status;
    /**
     * 经销商编号
     */
    private String depotId;


    /**
     * Receives each decode from decodeContinuous or decodeSingle; possible result points are
     * ignored.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Example: reading A and then A again sends one lookup, while A, B, A sends three.
            if (result.getText() == null || result.getText().equals(lastText)) {
                return;
            }

            lastText = result.getText();
            // code keeps the latest scanned text so that compress can tag the photo taken for it.
            code = result.getText();
            barcodeView.setStatusText(result.getText());
            // Pausing stops further decoding while the Flutter lookup is pending. Scanning
            // restarts only on a repeated code, on a code that is not found or a failed lookup, on
            // the camera result, or from the continue button.
            onPause();
            beepManager.playBeepSoundAndVibrate(true, true);
            queryCodeInfo(result.getText());
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Flutter查询状照接口
     *
     * @param code
     */
    private void queryCodeInfo(String code) {
        // The lookup is keyed by the scanned text plus the plan id and status read in onCreate;
        // the reply arrives asynchronously in success, error or notImplemented.
        Map params = new HashMap();
        params.put("code", code);
        params.put("planBasicId", planBasicId);
        params.put("status", status);
        CscScanPicturePlugin.channel.invokeMethod("queryCodeInfo", params, new MethodChannel.Result() {
            @Override
            public void success(@Nullable Object o) {
                Log.d(TAG, "o = " + o);
                // The reply must be a map; each field is read by its key, and a missing key leaves
                // that field null.
                Map result = (Map) o;
                CodeInfo codeInfo = new CodeInfo();
                codeInfo.setSkuName((String) result.get("skuName"));
                codeInfo.setArticleCirculationId((String) result.get("articleCirculationId"));
                codeInfo.setCode((String) result.get("code"));
                codeInfo.setActiveAndVerifyStatus((String) result.get("activeAndVerifyStatus"));
                codeInfo.setSkuId((String) result.get("skuId"));
                codeInfo.setApproveResult((String) result.get("approveResult"));
                codeInfo.setPlanBasicId((String) result.get("planBasicId"));
                codeInfo.setTerminalConfirmResult((String) result.get("terminalConfirmResult"));
                codeInfo.setApproveResultDesc((String) result.get("approveResultDesc"));
                codeInfo.setTerminalConfirmResultDesc((String) result.get("terminalConfirmResultDesc"));
                //判断是否能查到数据，查不到数据时code为空
                if (!TextUtils.isEmpty(codeInfo.getCode())) {
                    // Compares against every listed code, so one code is counted once per list
                    // even if other codes were scanned in between.
                    boolean isEquals = false;
                    for (CodeInfo info : Constant.codeInfos) {
                        if (codeInfo.getCode().equals(info.getCode())) {
                            isEquals = true;
                        }
                    }
                    // A repeat only resumes decoding; it is not added and the counters stay as
                    // they were.
                    if (isEquals) {
                        Toast.makeText(ContinuousCaptureActivity.this, getString(R.string.csc_repeat_code), Toast.LENGTH_SHORT).show();
                        barcodeView.resume();
                        return;
                    }
                    // Constant.codeInfos is static, so its entries live beyond this activity and
                    // are what submit sends.
                    Constant.codeInfos.add(codeInfo);
                    setViewVisiable();
                    //产品
                    scanResultTipTv1.setText(codeInfo.getSkuName());
                    //编码
                    String scanCode = getString(R.string.csc_scan_code);
                    scanResultTipTv2.setText(String.format(scanCode, codeInfo.getCode()));
                    //数量
                    String scanResultCount = getString(R.string.csc_scan_result_count);
                    // The count is the list size after the add, e.g. the third distinct code shows
                    // 3.
                    scanTipTv1.setText(String.format(scanResultCount, Constant.codeInfos.size()));
                    // With photos on, the scanner stays paused and camera() is posted to run 1000
                    // ms later.
                    if (cameraOrNot) {
                        scanTipTv2.setText(getString(R.string.csc_scan_result_tip_1));
                        Toast.makeText(ContinuousCaptureActivity.this, getString(R.string.csc_scan_success), Toast.LENGTH_SHORT).show();
                        //延迟启动相机
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                camera();
                            }
                        }, 1000);
                    } else {
                        // Without photos, decoding stays paused until the continue or camera
                        // button is used.
                        scanTipTv2.setText(getString(R.string.csc_scan_result_tip_1));
                    }
                } else {
                    Toast.makeText(ContinuousCaptureActivity.this, getString(R.string.csc_scan_no_result), Toast.LENGTH_SHORT).show();
                    barcodeView.resume();
                }
            }

            @Override
            public void error(@Nullable String s, @Nullable String s1, @Nullable Object o) {
                // Failures and an unhandled method both resume decoding, as a miss does.
                Toast.makeText(ContinuousCaptureActivity.this, getString(R.string.csc_scan_no_result), Toast.LENGTH_SHORT).show();
                barcodeView.resume();
            }

            @Override
            public void notImplemented() {
                Toast.makeText(ContinuousCaptureActivity.this, getString(R.string.csc_scan_no_result), Toast.LENGTH_SHORT).show();
                barcodeView.resume();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setTop();
        setContentView(R.layout.continuous_scan);
        barcodeView = findViewById(R.id.barcode_scanner);
        /**
         * 产品
         */
        scanResultTipTv1 = findViewById(R.id.tip_tv_1);
        /**
         * 码值
         */
        scanResultTipTv2 = findViewById(R.id.tip_tv_2);
        scanTipIv = findViewById(R.id.tip_iv);
        /**
         * 数量
         */
        scanTipTv1 = findViewById(R.id.scan_tip_1);
        /**
         * 提示
         */
        scanTipTv2 = findViewById(R.id.scan_tip_2);
        /**
         * 提交
         */
        submitTv = findViewById(R.id.submit_tv);
        /**
         * 拍照
         */
        cameraBtn = findViewById(R.id.camera_tv);
        /**
         * 继续扫码
         */
        continusBtn = findViewById(R.id.scan_continue_tv);
        titleTv = findViewById(R.id.title_tv);
        /**
         * 上述布局的父layout
         */
        relativeLayout = findViewById(R.id.next_rl);

        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);

        Intent intent_ = getIntent();
        int scanType = intent_.getIntExtra("SCAN_TYPE", 0);
        String strCharset = intent_.getStringExtra("CHARACTER_SET");
        Map<DecodeHintType, Object> hintTypeMap = DecodeHintManager.parseDecodeHints(getIntent());
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hintTypeMap);
        DefaultDecoderFactory defaultDecoderFactory = new DefaultDecoderFactory(formats, hintTypeMap, strCharset, scanType);
        barcodeView.getBarcodeView().setDecoderFactory(defaultDecoderFactory);

        barcodeView.initializeFromIntent(getIntent());
        // Continuous mode keeps delivering decodes to callback; the callback itself pauses the
        // scanner after each new text.
        barcodeView.decodeContinuous(callback);

        beepManager = new BeepManager(this);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        planBasicId = intent.getStringExtra("planBasicId");
        status = intent.getStringExtra("status");
        depotId = intent.getStringExtra("depotId");

        // The title extra must be present, since isEmpty is called on it; an empty title keeps the
        // layout's text.
        if (!title.isEmpty()) {
            titleTv.setText(title);
        }

        // Photos after each code are on unless the caller passes false.
        cameraOrNot = intent.getBooleanExtra("cameraOrNot", true);

        // Without photos the continue button starts hidden and appears once setViewVisiable runs
        // for the first listed code.
        if (!cameraOrNot) {
            continusBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the layout extend under the status bar: from API 21 content is laid out beneath the
     * bar, from API 23 the bar is also made transparent with dark icons, and API 19 to 20 use the
     * translucent flag.
     */
    private void setTop() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 23) {
                // This call replaces the flags set just above, so LAYOUT_FULLSCREEN is repeated
                // alongside the light status bar flag.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Reveals the result area after a code is listed; the photo and continue buttons appear only
     * in manual mode, because in photo mode the camera opens by itself.
     */
    void setViewVisiable() {
        scanResultTipTv1.setVisibility(View.VISIBLE);
        scanResultTipTv2.setVisibility(View.VISIBLE);
        scanTipIv.setVisibility(View.VISIBLE);
        submitTv.setVisibility(View.VISIBLE);
        //是否开启自动拍照
        if (cameraOrNot) {
            //如果自动拍照则隐藏拍照、继续扫码按钮布局
            cameraBtn.setVisibility(View.GONE);
            continusBtn.setVisibility(View.GONE);
        } else {
            cameraBtn.setVisibility(View.VISIBLE);
            continusBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also reached from continueScan, which calls onResume directly.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scan callback calls onPause directly to stop decoding while a lookup is pending.
        barcodeView.pause();
    }

    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    /**
     * 相机
     *
     * @param view
     */
    public void openCamera(View view) {
        // Takes a photo for the last scanned code; camera() pauses decoding and the camera result
        // resumes it.
        camera();
    }

    /**
     * 继续扫码
     *
     * @param view
     */
    public void continueScan(View view) {
        // Goes through onResume, so super.onResume runs as well as the scanner resume.
        onResume();
    }

    /**
     * 确认提交
     *
     * @param view
     */
    public void submit(View view) {
        Log.d(TAG, "点击了");
        Map map = new HashMap();
        // With nothing listed, only msg failed is sent, without result or depotId; two listed
        // codes give result as a two-element JSON array, msg success and the depotId from the
        // intent.
        if (Constant.codeInfos.size() > 0) {
            Gson gson = new Gson();
            map.put("result", gson.toJson(Constant.codeInfos));
            map.put("msg", "success");
            map.put("depotId", depotId);
        } else {
            map.put("msg", "failed");
        }
        // cscresult is the plugin's pending reply; in this activity only submit answers it, and
        // the screen then closes.
        CscScanPicturePlugin.cscresult.success(map);
        finish();
    }

    /**
     * 返回上个页面
     *
     * @param view
     */
    public void scanBack(View view) {
        // Closes without answering cscresult.
        finish();
    }

    /**
     * cameraPath holds the file the camera writes to and is read back in onActivityResult; dirPath
     * is the temp folder cached by getDirPath.
     */
    String cameraPath;
    String dirPath;

    /**
     * 点击相机
     */
    private void camera() {
        // Decoding stops while the camera app is in front; onActivityResult resumes it.
        barcodeView.pause();
        cameraPath = getPhotoTmpPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("orientation", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the output is a content URI from the FileProvider registered under the
            // package name plus .fileProvider.install, with write permission granted to the camera
            // app; older versions pass a file URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                    getAppId() + ".fileProvider.install",
                    new File(cameraPath)));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(cameraPath)));

        }
        // REQUEST_TAKE_CAMERA is how onActivityResult recognises this photo.
        startActivityForResult(intent, REQUEST_TAKE_CAMERA);
    }

    private static final int REQUEST_TAKE_CAMERA = 273;

    public String getAppId() {
        return this.getPackageName();
    }

    /**
     * 获取照片临时路径
     *
     * @return
     */
    private String getPhotoTmpPath() {
        // The name is the current time formatted with yyyyMMddHHmss plus s.jpg; getDirPath is
        // called first so that dirPath is set before the return line uses it.
        String fileName = DateUtil.convertDate(new Date(), "yyyyMMddHHmss") + "s" + ".jpg";
        File destDir = new File(getDirPath());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The folder path is joined without a separator, so it must already end with one.
        return dirPath + fileName;
    }

    /**
     * Looks up the temp folder once and caches it in dirPath.
     */
    public String getDirPath() {
        if (TextUtils.isEmpty(dirPath)) {
            dirPath = FileSavePath.getTempFolder(this);
        }
        return this.dirPath;
    }

    public void triggerScan(View view) {
        // Decodes a single code through the same callback and its duplicate check.
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; keys it does not handle fall through to the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Decoding resumes for any returned activity, before the photo is handled.
        barcodeView.resume();
        // The photo path is compressed for this request code whatever resultCode says; compress
        // only skips an empty path.
        if (requestCode == REQUEST_TAKE_CAMERA) {
            //拍照回调
            Log.d(TAG, "拍照回调,图片地址 = " + cameraPath);
            compress(cameraPath);
        }
    }

    /**
     * Luban插件进行压缩
     *
     * @param file 文件路径
     */
    private void compress(final String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        // The code the photo was taken for; scanning resumes before compression ends.
        final String photoCode = code;
        // Luban leaves images of 100 KB or less uncompressed, writes its output to the cache
        // directory and reports the output file in onSuccess.
        Luban.with(this)
                .load(file)
                .ignoreBy(100)
                .setTargetDir(getPath())
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Empty paths and GIFs are excluded from compression.
                        return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.d(TAG, "file path = " + file.getPath());
                        // The photo is tagged with the code captured before compression started,
                        // not the current code field, which a newer scan may have replaced.
                        Map result = new HashMap();
                        result.put("imagePath", file.getPath());
                        result.put("code", photoCode);
                        CscScanPicturePlugin.channel.invokeMethod("uploadImg", result, new MethodChannel.Result() {
                            @Override
                            public void success(@Nullable Object o) {
                                Log.d(TAG, "o = " + o);
                                Map objectMap = (Map) o;
                                // Flutter's reply echoes a code and an image path, and each listed
                                // entry with that code gets the path as its imgUrl, which submit
                                // later serialises.
                                String code = (String) objectMap.get("code");
                                String imagePath = (String) objectMap.get("imagePath");

                                if (Constant.codeInfos.size() > 0) {
                                    for (CodeInfo codeInfo:Constant.codeInfos) {
                                        if (codeInfo.getCode().equals(code)){
                                            codeInfo.setImgUrl(imagePath);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void error(@Nullable String s, @Nullable String s1, @Nullable Object o) {
                                // A failed upload is only logged, and the entry is left unchanged.
                                Log.d(TAG, "s = " + s);
                            }

                            @Override
                            public void notImplemented() {
                                Log.d(TAG, "notImplemented");
                            }
                        });
                    }

                    // Compression errors are ignored, so no upload happens for that photo.
                    @Override
                    public void onError(Throwable e) {
                    }
                }).launch();
    }

    /**
     * The cache directory is used as Luban's output folder.
     */
    private String getPath() {
        return this.getCacheDir().getPath();
    }
}
