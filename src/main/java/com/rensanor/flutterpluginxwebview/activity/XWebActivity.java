/*
 * Hosts a web page in an AgentWebFragment and gives its JavaScript access to native features
 * through named bridge handlers. onCreate reads the URL, cookies, POST data and native data string
 * from the launching Intent, syncs the cookies and adds the fragment. onStart then registers the
 * handlers once. A handler either answers at once, or forwards the request to Flutter over the
 * shared static MethodChannel and relays the result, or stores the JS callback in a static field
 * before asking for a permission or launching another activity. Permission answers come back
 * through onRequestPermissionsResult, which resumes the same action, and activity results come
 * back through onActivityResult, which replies on the stored callback and clears it.
 */
package com.rensanor.flutterpluginxwebview.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static com.rensanor.flutterpluginxwebview.FlutterPluginXwebviewPlugin.channel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.just.agentweb.AgentWebConfig;
import com.rensanor.bgaqrcode.activity.PureScanQRCodeActivity;
import com.rensanor.flutterpluginxwebview.R;
import com.rensanor.flutterpluginxwebview.fragment.AgentWebFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomSettingsFragment;
import com.rensanor.flutterpluginxwebview.imagePicker.ExifDataCopier;
import com.rensanor.flutterpluginxwebview.imagePicker.FileUtils;
import com.rensanor.flutterpluginxwebview.imagePicker.ImageResizer;
import com.rensanor.flutterpluginxwebview.jsbridge.BridgeHandler;
import com.rensanor.flutterpluginxwebview.jsbridge.CallBackFunction;
import com.rensanor.flutterpluginxwebview.widget.WatermarkDrawable;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class XWebActivity extends AppCompatActivity {
    static final String TAG = XWebActivity.class.getSimpleName();
    /**
     * Request codes split into two groups: 1000, 1001 and 1005 come back through onActivityResult,
     * and 1003, 1004, 1006, 1007 and 1008 come back through onRequestPermissionsResult. Each value
     * must stay unique within the switch that reads it.
     */
    final static int REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY = 1000;
    final static int REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA = 1001;
    final static int REQUEST_EXTERNAL_IMAGE_STORAGE_PERMISSION = 1003;
    final static int REQUEST_CAMERA_IMAGE_PERMISSION = 1004;
    final static int REQUEST_QRCODE_CAMERA = 1005;
    final static int REQUEST_QRCODE_CAMERA_PERMISSION = 1006;
    final static int REQUEST_READ_PHONE_STATE_PERMISSION = 1007;
    final static int REQUEST_FINE_COARSE_LOCATION_PERMISSION = 1008;
    /**
     * The JS callbacks are kept static so they survive the round trip through a permission dialog
     * or another activity. Each field holds only the latest request of its kind, so a second call
     * made before the first finishes replaces the earlier callback.
     */
    static CallBackFunction handleChooseImgCallback;
    static CallBackFunction handleCaptureImgCallback;
    static CallBackFunction handleQRCodeScanCallback;
    static CallBackFunction handleReadPhoneStateCallback;
    static CallBackFunction handleFineCoarseLocationCallback;
    /**
     * Points to the app's Pictures folder on external storage. The ImageResizer writes into it,
     * and camera temp files are created in it.
     */
    private File externalFilesDirectory;

    private ExifDataCopier exifDataCopier;
    private ImageResizer imageResizer;
    /**
     * Holds the file the camera app writes into. It is set just before the capture intent is
     * launched and read back in handleCaptureImageResult.
     */
    private File imgTempFile;
    private FileUtils fileUtils;
    private FragmentManager mFragmentManager;
    /**
     * Set in onStart; the bridge handlers and Toasts use it as their Activity context.
     */
    private XWebActivity mContext;
    private String url,toolbarTitle,cookieUrl,postData;
    private ArrayList<String> cookies;
    /**
     * Public and static. The getNativeData handler returns it exactly as it was passed in, and
     * each new launch of this activity overwrites it.
     */
    public static String nativeDataStr;
    private AgentWebFragment mAgentWebFragment;
    private FrameLayout mFrameLayout;
    /**
     * Guards against registering twice, because onStart runs again each time the activity returns
     * to the foreground.
     */
    protected boolean bridgeWebviewAlready;
    private WatermarkDrawable mDrawable;
    /**
     * The watermark overlay view and the content root it is attached to. Both are kept so a later
     * setWaterMark call can remove the overlay.
     */
    private View frameLayout;
    private ViewGroup rootView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        url = getIntent().getStringExtra("url");
        cookies = getIntent().getStringArrayListExtra("cookies");
        cookieUrl = getIntent().getStringExtra("cookieUrl");
        nativeDataStr = getIntent().getStringExtra("nativeDataStr");
        postData = getIntent().getStringExtra("postData");
        bridgeWebviewAlready = false;
        // The resizer is built with this folder, so resized gallery and camera images are written
        // there.
        externalFilesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        exifDataCopier = new ExifDataCopier();
        imageResizer = new ImageResizer(externalFilesDirectory, exifDataCopier);
        fileUtils = new FileUtils();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Any exception from cookie syncing or logging, such as one caused by a missing extra, is
        // printed and skipped so the page still opens. Each cookie string is stored against
        // cookieUrl.
        try {
            if(cookies != null && cookieUrl != null) {
                for (int i = 0 ;i< cookies.size() ;i++){
                    AgentWebConfig.syncCookie(cookieUrl,cookies.get(i));
                }
            }
            String cookieStr = AgentWebConfig.getCookiesByUrl(cookieUrl);
            Log.i("Info", "tag:" + cookieStr);
            Log.i("webUrl",url);
            Log.i("cookieUrl",cookieUrl);
        }catch (Exception e){
            e.printStackTrace();
        }

        mFrameLayout = findViewById(R.id.container_framelayout);
        mFragmentManager =  getSupportFragmentManager();
        // The same Bundle receives url_key and post_data after getInstance but before commit.
        Bundle bundle = new Bundle();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        mAgentWebFragment = CustomSettingsFragment.getInstance(bundle);
        fragmentTransaction.add(R.id.container_framelayout,mAgentWebFragment, CustomSettingsFragment.class.getName());
        bundle.putString("url_key",url);
        bundle.putString("post_data",postData);
        fragmentTransaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("onStart","onStart");
        mContext = this;
        // The registration needs mAgentWebFragment from onCreate, which is why it runs in onStart
        // and not earlier.
        if(!bridgeWebviewAlready){
            registerWebviewMethods();
            bridgeWebviewAlready = true;
        }
    }

    /**
     * Binds each JS-callable name to a handler on the fragment's bridge web view. Many handlers
     * send the JSON payload to Flutter as a Gson-parsed Map; because Map.class is raw, Gson turns
     * JSON numbers into Double. Whenever channel is null, no reply is ever sent.
     */
    protected void registerWebviewMethods(){
        //获取原生数据
        mAgentWebFragment.mBridgeWebView.registerHandler("getNativeData", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Replies synchronously with the string the activity was launched with, which can
                // be null.
                function.onCallBack(nativeDataStr);
            }
        });

        //获取经纬度
        mAgentWebFragment.mBridgeWebView.registerHandler("getNativeLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The callback is stored first because both paths, the direct call and the one
                // after the permission grant, read it from the static field.
                handleFineCoarseLocationCallback = function;
                if (isPermissionGranted(ACCESS_FINE_LOCATION) && isPermissionGranted(ACCESS_COARSE_LOCATION)) {
                    getNativeLocation();
                } else {
                    // Both location permissions are requested together under one request code. The
                    // grant is then judged only by the first result, which is fine location.
                    ActivityCompat.requestPermissions(mContext,new String[]{ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION}, REQUEST_FINE_COARSE_LOCATION_PERMISSION);
                }
            }
        });

        //获取地址
        mAgentWebFragment.mBridgeWebView.registerHandler("getNativeAddresses", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (channel != null) {
                    channel.invokeMethod("getNativeAddresses", null, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            // Only String results are passed back to the page. Other types, errors
                            // and notImplemented leave the JS call without a reply.
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                        }
                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {}
                        @Override
                        public void notImplemented() {}
                    });
                }
            }
        });

        //退出登陆
        mAgentWebFragment.mBridgeWebView.registerHandler("getNativeLogout", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (channel != null) {
                    channel.invokeMethod("getNativeLogout", null, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                            // The activity closes after any successful logout reply, whether or
                            // not the result was a String. Errors keep the page open.
                            finish();
                        }
                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {}
                        @Override
                        public void notImplemented() {}
                    });
                }
            }
        });

        //分享功能
        mAgentWebFragment.mBridgeWebView.registerHandler("socialShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The data is expected to be a JSON object; it is parsed into a Map and passed
                // straight to Flutter as the call arguments.
                Map shareString = new Gson().fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("socialShare", shareString, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void notImplemented() {
                        }
                    });
                }
            }
        });

        //分享参数功能
        mAgentWebFragment.mBridgeWebView.registerHandler("socialShareWithType", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map shareByType = new Gson().fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("socialShareWithType", shareByType, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void notImplemented() {
                        }
                    });
                }
            }
        });

        //获取图库
        mAgentWebFragment.mBridgeWebView.registerHandler("getImageFromGallery", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                handleChooseImgCallback = function;
                if (!isPermissionGranted(READ_EXTERNAL_STORAGE)) {
                    askForPermission(READ_EXTERNAL_STORAGE, REQUEST_EXTERNAL_IMAGE_STORAGE_PERMISSION);
                } else {
                    launchPickImageFromGalleryIntent();
                }
            }
        });

        //获取相机
        mAgentWebFragment.mBridgeWebView.registerHandler("getImageFromCamera", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                handleCaptureImgCallback = function;
                if (!isPermissionGranted(CAMERA)) {
                    askForPermission(CAMERA, REQUEST_CAMERA_IMAGE_PERMISSION);
                } else {
                    launchTakeImageWithCameraIntent();
                }
            }
        });

        //获取二维码扫描
        mAgentWebFragment.mBridgeWebView.registerHandler("getQrCodeCamera", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // toolbarTitle is read before the permission check so launchQrCodeActivity finds
                // it later. If the JSON fails to parse or has no toolbarTitle, the value from the
                // previous scan is kept.
                handleQRCodeScanCallback = function;
                try {
                    JSONObject jb=new JSONObject(data);
                    toolbarTitle = jb.getString("toolbarTitle");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isPermissionGranted(CAMERA)) {
                    askForPermission(CAMERA, REQUEST_QRCODE_CAMERA_PERMISSION);
                } else {
                    launchQrCodeActivity();
                }
            }
        });

        //获取imei
        mAgentWebFragment.mBridgeWebView.registerHandler("getMobileIMEInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                handleReadPhoneStateCallback = function;
                if (!isPermissionGranted(READ_PHONE_STATE)) {
                    askForPermission(READ_PHONE_STATE, REQUEST_READ_PHONE_STATE_PERMISSION);
                } else {
                    getMobileIMEInfo();
                }
            }
        });

        //创建水印并添加在某一层
        mAgentWebFragment.mBridgeWebView.registerHandler("setWaterMark", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects JSON such as {"warterMark":"abc","isShow":true}. A true value builds or
                // reuses the overlay and puts it on top of the content; false removes it. The
                // isShow value is cast to Boolean and unboxed, so the key must be a JSON boolean.
                if(data != null && !data.isEmpty()){
                    Map map = new Gson().fromJson(data, Map.class);//纯数据
                    if(!map.isEmpty()){
                        String warterMark = (String) map.get("warterMark");
                        Boolean isShow = (Boolean) map.get("isShow");
                        if(isShow){
                            WatermarkDrawable waterDrawable = WatermarkDrawable.getInstance();
                            waterDrawable.setText(warterMark)
                                .setTextColor(0xAAcccccc)
                                .setTextSize(11f)
                                .setRotation(33);
                            // The overlay is added to android.R.id.content, not to the fragment
                            // container, so it covers the whole page area.
                            rootView = mContext.findViewById(android.R.id.content);
                            frameLayout = getFrameLayout(mContext,waterDrawable);
                            // Any earlier copy of the same overlay view is removed before it is
                            // added again. Otherwise addView would throw because the view already
                            // has a parent.
                            for(int i =0; i < rootView.getChildCount(); i++){
                                if(rootView.getChildAt(i) == frameLayout){
                                    rootView.removeView(frameLayout);
                                }
                            }
                            rootView.addView(frameLayout);
                        }else if (rootView != null){
                            rootView.removeView(frameLayout);
                        }
                    }
                }
            }
        });

        //唤醒插件
        mAgentWebFragment.mBridgeWebView.registerHandler("invokePlugin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Map invokePlugin = new Gson().fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("invokePlugin", invokePlugin, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            // Unlike the other forwarders, this one also replies on failure: it
                            // sends back the error code, or a fixed "plugin not found" message
                            // when Flutter has no handler.
                            function.onCallBack(errorCode);
                        }

                        @Override
                        public void notImplemented() {
                            function.onCallBack("插件未找到");
                        }
                    });
                }
            }
        });

        //缓存模块,缓存更新
        mAgentWebFragment.mBridgeWebView.registerHandler("cacheUpdate", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                Map cacheUpdate = gson.fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("cacheUpdate", cacheUpdate, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            // The cache handlers serialise any result type with Gson; for example,
                            // a Map result becomes a JSON object string. The other forwarders pass
                            // only String results.
                            function.onCallBack(gson.toJson(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void notImplemented() {
                            function.onCallBack("未实现");
                        }
                    });
                }
            }
        });

        //缓存模块,缓存查询
        mAgentWebFragment.mBridgeWebView.registerHandler("cacheQuery", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                Map cacheQuery = gson.fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("cacheQuery", cacheQuery, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            function.onCallBack(gson.toJson(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void notImplemented() {
                            function.onCallBack("未实现");
                        }
                    });
                }
            }
        });

        //缓存模块,缓存删除
        mAgentWebFragment.mBridgeWebView.registerHandler("cacheDelete", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                Map cacheDelete = gson.fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("cacheDelete", cacheDelete, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            function.onCallBack(gson.toJson(result));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                        }

                        @Override
                        public void notImplemented() {
                        }
                    });
                }
            }
        });

        //功能模块外部调用功能
        mAgentWebFragment.mBridgeWebView.registerHandler("invokeModule", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Works the same way as invokePlugin but uses the invokeModule channel method.
                // Errors and notImplemented also produce a reply here.
                Map invokeModule = new Gson().fromJson(data, Map.class);//纯数据
                if (channel != null) {
                    channel.invokeMethod("invokeModule", invokeModule, new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            if (result instanceof String) {
                                function.onCallBack((String) result);
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            function.onCallBack(errorCode);
                        }

                        @Override
                        public void notImplemented() {
                            function.onCallBack("插件未找到");
                        }
                    });
                }
            }
        });

    }

    /**
     * Builds the watermark overlay, or reuses the cached one when it exists and the drawable
     * equals the one it was built with. The top margin is the system navigation_bar_height
     * dimension plus 20 px; for example, 126 px gives 146. If that dimension is missing, the
     * margin is 150. The margin only takes effect when a new FrameLayout is created.
     */
    private View getFrameLayout(XWebActivity context, WatermarkDrawable drawable) {
        int statusBarHeight = 0;
        Resources mResources = mContext.getResources();
        int resourceId = mResources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0){
            statusBarHeight = mResources.getDimensionPixelSize(resourceId)+20;
        }else{
            statusBarHeight = 150;
        }

        if (frameLayout == null || !drawable.equals(this.mDrawable)) {
            this.mDrawable = drawable;
            frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams mLP = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
            mLP.setMargins(0, statusBarHeight, 0, 0);
            frameLayout.setBackground(this.mDrawable);
        }
        return frameLayout;
    }


    //获取位置信息
    private void getNativeLocation(){
        // Does nothing unless a JS callback is waiting and the channel exists. The callback is
        // cleared only after a successful reply, so an error leaves it stored.
        if( handleFineCoarseLocationCallback != null
                && channel != null) {
            channel.invokeMethod("getNativeLocation", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    if (result instanceof String) {
                        handleFineCoarseLocationCallback.onCallBack((String) result);
                    }
                    handleFineCoarseLocationCallback = null;
                }
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {}
                @Override
                public void notImplemented() {}
            });
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sends each result to the handler for the request that launched it. Unknown request codes
        // are ignored.
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY:
                handleChooseImageResult(resultCode, data);
                break;
            case REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA:
                handleCaptureImageResult(resultCode, data);
                break;
            case REQUEST_QRCODE_CAMERA:
                handleQrCodeResult(resultCode, data);
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Walks back through the web history first and closes the activity only when there is no
        // page left to go back to.
        boolean wentBack = mAgentWebFragment.mAgentWeb.back();
        if(!wentBack){
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the fragment the first chance to consume the key event and falls back to the
        // default handling when it declines.
        if(mAgentWebFragment != null){
            boolean handled = mAgentWebFragment.onFragmentKeyDown(keyCode,event);
            return handled?true:super.onKeyDown(keyCode,event);
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    private void launchPickImageFromGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent,REQUEST_CODE_CHOOSE_IMAGE_FROM_GALLERY);
    }
    private void launchTakeImageWithCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String packageName = getApplicationInfo().packageName;
        // A fresh temp file is made on each launch, so imgTempFile always points at the latest
        // capture.
        imgTempFile = createTemporaryWritableImageFile();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this.getApplicationContext(), packageName + ".flutter.image_provider", imgTempFile));
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgTempFile));
        }
        startActivityForResult(intent,REQUEST_CODE_TAKE_IMAGE_WITH_CAMERA);
    }

    //唤醒二维码
    private void launchQrCodeActivity() {
        Intent intent = new Intent(this, PureScanQRCodeActivity.class);
        // The title is left out only when it is empty or the literal text "null"; any other value
        // is passed to the scanner screen.
        if(!"".equals(toolbarTitle) && !"null".equals(toolbarTitle)){
            intent.putExtra("toolbarTitle",toolbarTitle);
        }
        startActivityForResult(intent,REQUEST_QRCODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        // Only the first grant result is checked. An empty result array, which happens when the
        // request is cancelled, counts as denied.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_EXTERNAL_IMAGE_STORAGE_PERMISSION:
                // Each grant resumes the action that asked for it. Denied storage, camera and QR
                // requests stay silent and leave their callback unanswered.
                if (isPermissionGranted) {
                    launchPickImageFromGalleryIntent();
                }
                break;
            case REQUEST_CAMERA_IMAGE_PERMISSION:
                if (isPermissionGranted) {
                    launchTakeImageWithCameraIntent();
                }
                break;
            case REQUEST_QRCODE_CAMERA_PERMISSION:
                if (isPermissionGranted) {
                    launchQrCodeActivity();
                }
                break;
            case REQUEST_READ_PHONE_STATE_PERMISSION:
                if (isPermissionGranted) {
                    getMobileIMEInfo();
                }else{
                    // A denied phone-state or location request shows a short tip instead of
                    // replying to the page.
                    Toast.makeText(mContext, R.string.ime_tips, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_FINE_COARSE_LOCATION_PERMISSION:
                if (isPermissionGranted) {
                    getNativeLocation();
                }else{
                    Toast.makeText(mContext, R.string.location_tips, Toast.LENGTH_SHORT).show();
                }
            default:
        }
    }
    public boolean isPermissionGranted(String permission) {
        // Compares the current grant state against PERMISSION_GRANTED, so a denied permission
        // returns false.
        return ActivityCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
    }
    public void askForPermission(String permissionName, int permissionRequestCode) {
        // Asks for a single permission; the answer arrives in onRequestPermissionsResult under the
        // given code.
        ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
    }

    private void handleChooseImageResult(int resultCode, Intent data) {
        // A cancelled pick or missing data sends no reply. Otherwise the Uri is turned into a file
        // path, resized with a limit of 800 by 800, Base64-encoded, and sent to the page as
        // {"img": ...}.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String filePath = fileUtils.getPathFromUri(this, data.getData());
            String resizeImageIfNeeded = imageResizer.resizeImageIfNeeded(filePath, 800D, 800D);
            String base64 = imgBase64Encode(resizeImageIfNeeded);
            if(handleChooseImgCallback != null){
                JSONObject jsonObject = new JSONObject();
                try {
                    // If encoding failed, base64 is null. JSONObject.put with a null value leaves
                    // the key out, so the page receives "{}".
                    jsonObject.put("img",base64);
                    handleChooseImgCallback.onCallBack(jsonObject.toString());
                    handleChooseImgCallback = null;
                } catch (JSONException e) {
                }
            }
        }
    }
    private void handleCaptureImageResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Works like the gallery path but reads the file the camera wrote to imgTempFile. The
            // data Intent is not used because the output location was given through EXTRA_OUTPUT.
            String resizeImageIfNeeded = imageResizer.resizeImageIfNeeded(imgTempFile.getPath(), 800D, 800D);
            String base64 = imgBase64Encode(resizeImageIfNeeded);
            if(handleCaptureImgCallback != null){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("img",base64);
                    handleCaptureImgCallback.onCallBack(jsonObject.toString());
                    handleCaptureImgCallback = null;
                } catch (JSONException e) {
                }
            }
        }
    }

    private void handleQrCodeResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The scanner activity returns the decoded text in the codeResult extra, and that text
            // is passed to the page unchanged.
            String result =  data.getStringExtra("codeResult");
            if (handleQRCodeScanCallback != null) {
                handleQRCodeScanCallback.onCallBack(result);
                handleQRCodeScanCallback = null;
            }
        }
    }

    //获取手机的IMEI标识
    private void getMobileIMEInfo() {
        // Runs only when a JS callback is waiting. Flutter gathers the device info, and any result
        // type is sent back as Gson JSON.
        if( handleReadPhoneStateCallback != null
                && channel != null) {
            channel.invokeMethod("getMobileIMEInfo", null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    String jsonStr = new Gson().toJson(result);
                    handleReadPhoneStateCallback.onCallBack(jsonStr);
                    handleReadPhoneStateCallback = null;
                }
                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {}
                @Override
                public void notImplemented() {}
            });

        }
    }

    private File createTemporaryWritableImageFile() {
        return createTemporaryWritableFile(".jpg");
    }
    /**
     * The random UUID is used as the prefix. createTempFile adds its own digits and the suffix, so
     * each call makes a new, empty file in externalFilesDirectory.
     */
    private File createTemporaryWritableFile(String suffix) {
        String filename = UUID.randomUUID().toString();
        try {
            return File.createTempFile(filename, suffix, externalFilesDirectory);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the file into a Bitmap and encodes it as PNG, which is lossless, so the quality
     * argument of 30 has no effect. The bytes are then Base64-encoded. DEFAULT mode inserts line
     * breaks every 76 characters. Any failure, such as an unreadable file, is printed and returns
     * null.
     */
    private String imgBase64Encode(String fileName){
        String base64Str = null;
        Bitmap bitmap = null;
        //解码加到内存
        try {
            FileInputStream fis = new FileInputStream(fileName);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
            byte[] bytes = baos.toByteArray();
            base64Str = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
        }
        return base64Str;
    }
    /**
     * Encodes the same way as imgBase64Encode, but starts from a Bitmap already in memory.
     */
    public String bitmaptoString(Bitmap bitmap){
        ByteArrayOutputStream bStream=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 30, bStream);
        byte[]bytes=bStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        // Cookies are cleared through AgentWebConfig before the superclass teardown. Each new
        // launch syncs its own cookies again from its Intent in onCreate.
        AgentWebConfig.removeAllCookies();
        super.onDestroy();
    }
}
