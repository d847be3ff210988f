/*
 * Flutter plugin that opens hybrid web pages and applets in native activities, runs a QR scan, and
 * relays activity and permission results. onAttachedToEngine sets up the method channel and
 * registers a web-view platform view factory. onAttachedToActivity then records the activity, adds
 * the permission and result listeners, and runs init; branches that use activity need this step to
 * have run. onMethodCall dispatches on the method name. Most branches answer at once, but
 * scanQrCode keeps its Result in methodCallResult until onActivityResult or
 * onRequestPermissionsResult completes it. Results with other request codes are posted to the
 * EventBus as ActResultEvent or PermissionEvent.
 */
package com.belribex.h5_hybrid_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.jalleria.entity.AppletEntity;
import com.jalleria.manager.AppletManager;
import com.jalleria.view.AppletsLoader;
import com.netease.hearttouch.candywebcache.cachemanager.Base64;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quick.core.application.HActivityManager;
import com.quick.core.baseapp.theme.BaseThemeControl;
import com.quick.core.ui.widget.ToastUtil;
import com.quick.core.util.common.PermissionUtils;
import com.quick.core.util.constant.Constant;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.eventbus.ActResultEvent;
import com.quick.jsbridge.eventbus.LoadingEvent;
import com.quick.jsbridge.eventbus.PermissionEvent;
import com.quick.jsbridge.manager.FloatWindowManager;
import com.quick.jsbridge.view.QuickWebLoader;
import com.belribex.scancode.ui.activity.ScanCaptureActivity;
import com.quick.jsbridge.view.video.VideoActivity;
import com.quick.jsbridge.view.voice.AudioRecordActivity;
import com.webui.WebViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * H5HybridPlugin
 */
public class H5HybridPlugin
        implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener, FlutterPlugin, ActivityAware {

    /**
     * A MethodChannel connects only to a Dart channel with the same name, so this string must
     * match the Dart side.
     */
    public static final String PLUGIN_NAME = "h5_hybrid_plugin";

    // 请求扫描二维码
    private static final int REQUEST_SCAN_QRCODE = 10000;
    /**
     * Request code for the camera permission asked before scanning; onRequestPermissionsResult
     * matches it to resume or end the scan call.
     */
    private static final int SCAN_PERMISSION_REQUEST_CODE = 10001;

    private static final int REQUEST_TAKE_CAMERA = 10002;

    public static final String TAG = H5HybridPlugin.class.getSimpleName();
    /**
     * Application context from the engine binding; since it is not an activity, activities started
     * from it need FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private Activity activity;
    /**
     * Pending reply for the latest scanQrCode call; the scan result or the permission callback
     * completes it.
     */
    private MethodChannel.Result methodCallResult;
    /**
     * Tip text from the last scanQrCode call, handed to the scan screen as an extra in scan().
     */
    private String tip;
    /**
     * Package-name fragments that checkByPrivateFilePath looks for in the app's private files
     * path.
     */
    private String[] virtualPkgs = {"com.bly.dkplat", "com.by.chaos", "com.lbe.parallel"
            , "com.excelliance.dualaid", "com.lody.virtual", "com.qihoo.magic"
            , "io.xudwoftencentmm"};
    /**
     * Public static fields keep the values of the last launch for the whole process: applet is set
     * by launchApplet, appId and isChina by launchWebView.
     */
    public static  AppletEntity applet = null;
    public static  boolean isChina = true;
    public static  String appId;
    public static MethodChannel channel;
    public static MethodChannel platformViewChannel;

    private void setupChannels(BinaryMessenger messenger, Context context) {
        this.context = context;
        // channel is static, so a second engine attachment replaces the first engine's channel.
        channel = new MethodChannel(messenger, PLUGIN_NAME);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        setupChannels(binding.getBinaryMessenger(), binding.getApplicationContext());
        setupWebWidget(binding);
    }

    private void setupWebWidget(@NonNull FlutterPluginBinding binding) {
        // View type id the Dart side uses to create this factory's web view.
        final String VIEW_TYPE_ID = "plugins.flutter.io/webview";
        binding.getPlatformViewRegistry()
                .registerViewFactory(VIEW_TYPE_ID, new WebViewFactory(binding.getBinaryMessenger(), null));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler and the static reference stops calls from reaching this instance
        // after detach.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }

        if (platformViewChannel != null) {
            platformViewChannel.setMethodCallHandler(null);
            platformViewChannel = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "startHybridAppDemo":

                // Opens the demo page bundled in the app assets; it needs an attached activity.
                Intent demoIntent = new Intent(activity, QuickWebLoader.class);
                demoIntent.putExtra("bean", new QuickBean("file:///android_asset/applet/index.html"));
                activity.startActivity(demoIntent);
                result.success(null);
                break;
            case "launchWebView":

                // If a virtual environment is detected, the call completes with null and nothing
                // opens.
                if (virtualCheck()) {
                    result.success(null);
                    return;
                }
                Map<String, Object> arguments = (Map<String, Object>) call.arguments;
                String url = (String) arguments.get("url");
                appId = (String) arguments.get("appId");
                // isChina is unboxed with no guard, so a missing value throws; isDarkMode and
                // isFloatOpened sit in try blocks, so a missing value only logs, leaving
                // Constant.isDarkMode unchanged and isFloatOpened false.
                isChina = (boolean) arguments.get("isChina");
                String name = (String) arguments.get("name");
                boolean isFloatOpened = false;
                try {
                    Constant.isDarkMode = (boolean) arguments.get("isDarkMode");
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    isFloatOpened = (boolean) arguments.get("isFloatOpened");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "url = " + url);

                QuickBean quickBean = new QuickBean(url);
                quickBean.setAppId(appId);
                quickBean.setAppTitle(name);
                quickBean.setFloatSettingOpen(isFloatOpened);

                // While the floating window has cached pages, the launch goes through
                // FloatWindowManager instead of a new activity.
                if (FloatWindowManager.cachedBeans.size() > 0) {
                    FloatWindowManager.shared().quickLaunch(quickBean);
                    result.success(null);
                    break;
                }

                Intent intent = new Intent(context, QuickWebLoader.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("bean", quickBean);
                context.startActivity(intent);
                result.success(null);
                break;
            case "scanQrCode":

                // Stored before the permission step because the answer arrives later, from
                // onActivityResult or onRequestPermissionsResult.
                methodCallResult = result;
                Map<String, Object> argument = (Map<String, Object>) call.arguments;
                tip = (String) argument.get("tip");
                boolean scanningPermission = PermissionUtils.checkPermissionAndCamera(activity);//前往扫描页前判断相机权限
                if (scanningPermission) {
                    scan();//权限通过
                } else {
                    Log.d(TAG, "没有相机权限");
                    // The call stays pending here; onRequestPermissionsResult with
                    // SCAN_PERMISSION_REQUEST_CODE either starts the scan or answers null.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, SCAN_PERMISSION_REQUEST_CODE);
                }


                break;

            case "launchWithAppId":
                result.notImplemented();
                break;
            case "playVideo":

                Intent videoIntent = new Intent(activity, VideoActivity.class);
                activity.startActivity(videoIntent);
                result.success(null);
                break;

            case "audioRecord":

                Intent audioRecordIntent = new Intent(activity, AudioRecordActivity.class);
                activity.startActivity(audioRecordIntent);
                result.success(null);
                break;
            case "launchApplet":
                Map<String, Object> appletMap = (Map<String, Object>) call.arguments;
                launchApplet(appletMap);
                // Answered right away, so when launchApplet returns early because an argument has
                // the wrong type, the Dart side still sees success.
                result.success(null);
                break;
            case "downloadNotify":
                Map<String, Object> argums = (Map<String, Object>) call.arguments;
                // appId goes through toString and result is unboxed, so either one missing throws
                // NullPointerException.
                EventBus.getDefault().post(new LoadingEvent(argums.get("appId").toString(), (boolean) argums.get("result")));
                result.success(null);
                break;
            case "floatEnable":
                Map<String, Object> map = (Map<String, Object>) call.arguments;
                // Only enable set to false does anything: it closes the floating window and drops
                // its cached pages; true just answers.
                if (!(boolean) map.get("enable")) {
                    FloatWindowManager.shared().onFloatClose();
                    FloatWindowManager.cachedBeans.clear();
                }
                result.success(null);
                break;

            case "clearCache":
                AppletManager.shared().clearCache();
                FloatWindowManager.shared().clearCache();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }


    /**
     * Flags a virtual environment when the app's private files path contains any fragment from
     * virtualPkgs; the first match returns true.
     */
    public boolean checkByPrivateFilePath(Context context) {
        String privateFilePath = context.getFilesDir().getPath();
        for (String pkg : virtualPkgs) {
            if (privateFilePath.contains(pkg))
                return true;
        }
        return false;
    }


    /**
     * 监测到虚拟环境
     */
    private boolean virtualCheck() {
        // Shows a short toast before returning true, so the user sees why nothing opened.
        if (checkByPrivateFilePath(context)) {
            ToastUtil.toastShort(context, "不允许非正常操作");
            return true;
        }
        return false;
    }


    /**
     * Builds a QuickBean from the normalized url. An http url opens directly as a web page with
     * prepared true. Otherwise the appId is extended with the Base64 of the url, an AppletEntity
     * is built, and the launch goes to AppletManager when it has cached applets, or to
     * AppletsLoader otherwise.
     */
    private void launchApplet(Map<String, Object> argu) {
        String appId = (String) argu.get("appId");
        String url = (String) argu.get("url");
        // url must come back non-null, so an empty url is only valid with appId appletLocalDemo; a
        // null reaches startsWith below.
        url = getAppletUrl(argu, url);

        QuickBean bean = new QuickBean(url);
        if (url.startsWith("http")) {//直接启动h5
            applet = new AppletEntity(url, -1);
            startAppletAct(true, bean);
            return;
        }

        // The plain appId is kept and passed to AppletEntity as its last argument, next to the
        // encoded one.
        String appletId = appId;
        // The encoded url is appended, so the same appId with two different urls gives two
        // different ids.
        appId = getAppIdWithBase64(appId, url);

        // A wrong argument type, such as inQuick not being an Integer, throws ClassCastException
        // here; the launch then stops after logging.
        try {
            applet = new AppletEntity(appId, (String) argu.get("icon"), (String) argu.get("name"),
                    (String) argu.get("description"), url, (Integer) argu.get("inQuick"),
                    (String) argu.get("address"), appletId);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // prepared is unboxed outside the try, so it must be present or this throws.
        boolean prepared = (boolean) argu.get("prepared");

        applet.setUrl(url);
        // The address gets the same rewrite as the url: blank handling and replacing "applet" with
        // "file".
        applet.setAddress(getAppletUrl(argu, applet.getAddress()));
        bean.setAppId(appId);
        if (AppletManager.cacheApplets.size() > 0) {
            AppletManager.shared().appletLaunch(bean, prepared);
        } else {
            startAppletAct(prepared, bean);
        }
    }

    /**
     * Appends the Base64 of the url's bytes to appId. The bytes use the platform default charset.
     */
    private String getAppIdWithBase64(String appId, String url) {
        String encodeResult = "";
        try {
            encodeResult = Base64.encode(url.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "encodeResult = " + encodeResult);


        appId += encodeResult;
        return appId;
    }

    /**
     * Starts AppletsLoader from the application context, with the prepared flag and the bean as
     * extras.
     */
    private void startAppletAct(boolean prepared, QuickBean bean) {
        Intent intent = new Intent(context, AppletsLoader.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("prepared", prepared);
        intent.putExtra("bean", bean);
        context.startActivity(intent);

    }

    /**
     * Normalizes an applet url. An empty url maps to the bundled demo page only for appId
     * appletLocalDemo, and to null otherwise; here appId must be non-null. A non-http url has
     * every "applet" replaced, so "applet/x/applet.html" becomes "file/x/file.html". An http url
     * is returned unchanged.
     */
    private String getAppletUrl(Map<String, Object> argu, String url) {
        if (TextUtils.isEmpty(url)) {
            if (argu.get("appId").equals("appletLocalDemo")) {
                url = "file:///android_asset/applet/index.html";
            } else {
                url = null;
            }
        } else {
            if (!url.startsWith("http")) {
                url = url.replace("applet", "file");
            }
        }
        return url;
    }


    /**
     * Passes the screen size so the scan frame fits, the tip, and a SCAN action; the result comes
     * back to onActivityResult under REQUEST_SCAN_QRCODE.
     */
    private void scan() {
        Intent i = new Intent(activity, ScanCaptureActivity.class);
        int[] screenSize = screenSize();
        i.putExtra("SCAN_WIDTH", screenSize[0]);
        i.putExtra("SCAN_HEIGHT", screenSize[1]);
        i.setAction("com.google.zxing.client.android.SCAN");
        i.putExtra("tip", tip);
        activity.startActivityForResult(i, REQUEST_SCAN_QRCODE);
    }

    /**
     * Returns {widthPixels, heightPixels} of the default display, in that order, which scan()
     * reads by index.
     */
    private int[] screenSize() {
        WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);//获取屏幕尺寸 , 用于矩形框自适应
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Runs on each onAttachedToActivity: applies the default themes, sets up the image loader with
     * a default configuration, and adds the activity to HActivityManager's list.
     */
    private void init() {
        BaseThemeControl.getInstance().initTheme(BaseThemeControl.getDefaultThemes());
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(configuration);

        HActivityManager.getInstance(activity.getApplication());
        HActivityManager.activityList.add(activity);

    }

    @Override
    public boolean onActivityResult(int requestCode, @Nullable int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_SCAN_QRCODE:
                // A cancelled scan returns no data Intent, and the call gets null.
                if (data == null) {
                    methodCallResult.success(null);
                    break;
                }
                try {
                    String scanResult = data.getStringExtra("result");
                    String scanType = data.getStringExtra("scanType");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("scanType", scanType);
                    resultMap.put("result", scanResult);

                    if (methodCallResult != null) {
                        Log.d(TAG, "result = " + scanResult);
                        methodCallResult.success(resultMap);
                    } else {
                        Log.d(TAG, "出错了");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "出错了");
                    e.printStackTrace();
                }

                break;
            default:

                // Results for other request codes are handed on through the EventBus so other
                // components can pick them up.
                EventBus.getDefault().post(new ActResultEvent(requestCode, resultCode, data));
                break;
        }


        // Returning false lets other listeners see every result, including scans this plugin has
        // already answered.
        return false;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case SCAN_PERMISSION_REQUEST_CODE:
                // Only CAMERA was requested, so the first entry is the only one; an empty array
                // means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "取得权限");
                    scan();
                } else {
                    // A denial or an interrupted request ends the pending scan call with null.
                    methodCallResult.success(null);
                }
                break;
            default:

                // Permission results for other request codes go to the EventBus as a
                // PermissionEvent.
                EventBus.getDefault().post(new PermissionEvent(requestCode, permissions, grantResults));
                break;
        }

        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Method references let the binding call back into this instance for both permission and
        // activity results.
        binding.addRequestPermissionsResultListener(this::onRequestPermissionsResult);
        binding.addActivityResultListener(this::onActivityResult);
        // init reads activity.getApplication(), so the activity must be assigned first.
        init();
    }

    /**
     * Left empty, so across a configuration change the activity field keeps the old activity and
     * no listeners are added again.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
    }

}
