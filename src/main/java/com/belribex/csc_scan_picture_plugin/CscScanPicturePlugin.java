/*
 * Bridges a Flutter method channel to two native scanning screens. A call either answers at once,
 * or stores its Result in the static cscresult, checks camera and storage permission, and starts a
 * scan activity for a result. When the single-scan activity finishes, onActivityResult matches its
 * request code and completes the stored Result with a map of scanType and result, or with null.
 * registerWith must run first, so that the channel handler and the activity-result listener are
 * the same instance and share the same activity.
 */
package com.belribex.csc_scan_picture_plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.belribex.scancode.constant.Constant;
import com.belribex.scancode.ui.activity.ContinuousCaptureActivity;
import com.belribex.scancode.ui.activity.ScanCaptureActivity;
import com.belribex.scancode.util.PermissionUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/** CscScanPicturePlugin */
public class CscScanPicturePlugin implements MethodChannel.MethodCallHandler ,PluginRegistry.ActivityResultListener {
  /**
   * Request code for the continuous-capture screen; onActivityResult compares against it.
   */
  public final int ACTIVITY_SCAN_CONTINUE_RESULT = 1;

  /**
   * Request code for the single scan screen; a result with this code completes cscresult and
   * returns true, whatever its resultCode.
   */
  public final int REQUEST_SCAN_QRCODE = 2321;

  public static Activity activity;
  public static MethodChannel channel;
  /**
   * Pending reply for the latest ScanOrPicture or scanCode call; each new call overwrites it, so
   * only the most recent caller is answered from onActivityResult.
   */
  public static MethodChannel.Result cscresult;

  /**
   * The fields are static, so the most recently constructed instance sets the activity and channel
   * that every instance sees.
   */
  public CscScanPicturePlugin(Activity activity, MethodChannel channel){
    this.activity = activity;
    this.channel = channel;
  }
  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // A MethodChannel connects only to a Dart channel with the same name, so this string must
    // match the Dart side.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "csc_scan_picture_plugin");
    CscScanPicturePlugin cscScanPicturePlugin = new CscScanPicturePlugin(registrar.activity(), channel);
    channel.setMethodCallHandler(cscScanPicturePlugin);
    // Without this registration, the scan activities' results would never reach onActivityResult
    // and cscresult would stay pending.
    registrar.addActivityResultListener(cscScanPicturePlugin);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("ScanOrPicture")) {
      // Stored before the permission check so that onActivityResult can answer this call later.
      cscresult = result;
      // Empties the shared code list so the continuous screen starts without earlier scans.
      Constant.codeInfos.clear();
      // cameraOrNot is unboxed below, so a missing value throws NullPointerException; the other
      // values are joined to "", so a missing one becomes the text "null".
      Map<String , Object > arguments = (Map<String, Object>) call.arguments;
      if(PermissionUtils.checkCamera(activity) && PermissionUtils.checkStorage(activity)){
        Intent mIntent = new Intent(activity,ContinuousCaptureActivity.class);
        mIntent.putExtra("title",""+arguments.get("title"));
        mIntent.putExtra("cameraOrNot",(boolean)arguments.get("cameraOrNot"));
        mIntent.putExtra("planBasicId",""+arguments.get("planBasicId"));
        mIntent.putExtra("status",""+arguments.get("status"));
        mIntent.putExtra("depotId",""+arguments.get("depotId"));
        activity.startActivityForResult(mIntent, ACTIVITY_SCAN_CONTINUE_RESULT);
      }else{
        Toast.makeText(activity,activity.getString(R.string.csc_permission_tip),Toast.LENGTH_SHORT).show();
        // Without both permissions no activity starts and no request is made; the call finishes
        // right away with null.
        result.success(null);
      }
    } else if (call.method.equals("scanCode")) {
      cscresult = result;
      //判断相机和存储是否开启
      if (PermissionUtils.checkCamera(activity) && PermissionUtils.checkStorage(activity)) {
        //二维码扫码跳转带扫码界面
        Intent intent = new Intent(activity, ScanCaptureActivity.class);
        activity.startActivityForResult(intent, REQUEST_SCAN_QRCODE);
      } else {
        Toast.makeText(activity, "没有相机或存储权限", Toast.LENGTH_SHORT).show();
        result.success(null);
      }
    } else {
      result.notImplemented();
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    //扫码结果返回
    Log.d("ContinuousCapture", "点击了 result ");

    // Returning true only for an OK result marks it handled;
    // anything else is left for other listeners.
    if (requestCode == ACTIVITY_SCAN_CONTINUE_RESULT && resultCode == Activity.RESULT_OK) {
      return true;
    }
    // Both an OK result and a cancel complete the pending call, so the Dart side is never left
    // waiting for a scan.
    if (requestCode == REQUEST_SCAN_QRCODE) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("scanType", data.getStringExtra("scanType"));
        resultMap.put("result", data.getStringExtra("result"));
        // Each value is null when the scan screen did not set that extra.
        cscresult.success(resultMap);
      } else {
        // A cancelled scan gets null.
        cscresult.success(null);
      }
      return true;
    }


    // Other request codes, and continuous-capture results other than RESULT_OK, are left for other
    // listeners.
    return false;
  }
}
