/*
 * Bridges a Flutter method channel named "opush" to the HeytapPushManager push SDK and the
 * StdIDSDK identifier SDK. onMethodCall switches on the method name; simple queries answer at
 * once, while initialize, unRegister, getPushStatus and getNotificationStatus store the Flutter
 * Result in a field that a mPushCallback callback answers and clears later. initialize is the only
 * path that calls HeytapPushManager.init, register and StdIDSDK.init. A static instance set by the
 * constructor lets the register callback send the new register id back to Dart over the same
 * channel.
 */
package com.belribex.opush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.belribex.opush.utils.LogUtil;
import com.oplus.stdid.sdk.StdIDSDK;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

/** OpushPlugin */
public class OpushPlugin implements MethodCallHandler {
  private static final String INITIALIZE = "initialize";
  private static final String GET_PLATFORM_VERSION = "getPlatformVersion";
  private static final String GET_PUSH_STATUS = "getPushStatus";
  private static final String GET_NOTIFICATION_STATUS = "getNotificationStatus";
  private static final String RESUME_PUSH = "resumePush";
  private static final String PAUSE_PUSH = "pausePush";
  private static final String SET_APP_BADGE_COUNT = "setAppBadgeCount";
  private static final String GET_STD_ID = "getStdID";
  private static final String OPEN_NOTIFICATION_SETTINGS = "openNotificationSettings";
  private static final String IS_SUPPORT_PUSH = "isSupportPush";
  private static final String GET_REGISTER = "getRegister";
  private static final String GET_REGISTER_ID = "getRegisterId";
  private static final String UNREGISTER = "unRegister";
  /**
   * Message code that StdIdHandler matches to pick out the identifier map posted from the worker
   * thread in getStdID.
   */
  private static final int MSG_WHAT_ID = 1000;


  /**
   * Plugin registration.
   */
  public static void registerWith(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "opush");
    // The plugin keeps this channel so callbacks can also invoke Dart methods on it, not only
    // answer calls.
    channel.setMethodCallHandler(new OpushPlugin(registrar, channel));
  }

  private Registrar mRegistrar;
  private final MethodChannel channel;
  private Handler mHandler;

  /**
   * Pending answer shared by initialize (the register result) and unRegister; callbacks answer it
   * once and set it to null, so a later request overwrites one still unanswered.
   */
  private MethodChannel.Result methodResult;
  // Status requests wait on their own callbacks, so each keeps its own pending result.
  private MethodChannel.Result pushStatusResult;
  private MethodChannel.Result notificationStatusResult;

  /**
   * Last badge count written; -1 means none yet, so a first call with any count other than -1
   * writes to the provider.
   */
  private int mCurrentTotalCount = -1;

  /**
   * Holds the most recently constructed plugin; the register callback uses its channel, so the
   * newest channel receives registerIdCallBack.
   */
  private static OpushPlugin instance;

  private static final String CHANNEL_ID = "personal_notification_channel";

  public OpushPlugin(Registrar registrar, MethodChannel channel) {
    mRegistrar = registrar;
    this.channel = channel;
    instance = this;
  }

  private void initialize(Context context,MethodCall methodCall,Result result) {
    methodResult = result;
    // A null argument map passes this cast and then fails at the first get inside the try, which
    // answers null.
    Map<String, Object> arguments = (Map<String, Object>) methodCall.arguments;
    try {
      String appId = (String) arguments.get("appId");
      String appKey = (String) arguments.get("appKey");
      String appSecret = (String) arguments.get("appSecret");


      LogUtil.v("appId", appId);
      LogUtil.v("appKey", appKey);
      LogUtil.v("pkgName", context.getPackageName());

      // Debug logging changes only when "debug" is a real Boolean; absent or other types keep
      // LogUtil's current setting.
      Object isDebug = arguments.get("debug");
      if (isDebug instanceof Boolean) {
        LogUtil.setDebugs((Boolean) isDebug);
      }

      //参数true= 调试模式
      HeytapPushManager.init(context, true);

      LogUtil.i("初始化注册","调用register接口");

      //调register方法注册sdk
      if (HeytapPushManager.isSupportPush()) {
        // The Result stays pending in methodResult until onRegister answers with the register id
        // or null.
        HeytapPushManager.register(context, appKey, appSecret, mPushCallback);
        HeytapPushManager.requestNotificationPermission();
        // The notification channel is created only on devices where push is supported.
        createNotificationChannel(context);
      }else{
        // Unsupported devices answer null right away, the same as a failed registration, so Dart
        // sees null in both cases.
        if (methodResult != null){
          methodResult.success(null);
        }
        methodResult = null;
      }

      // Runs on both branches, but is skipped if anything earlier in the try throws.
      StdIDSDK.init(context);
    } catch (Exception e) {
      e.printStackTrace();
      LogUtil.e(e.getLocalizedMessage());
      // An exception still completes the call with null so the Dart side is not left waiting.
      if (methodResult != null){
        methodResult.success(null);
      }
      methodResult = null;
    }
  }

  /**
   * 设置自己需要的消息通道
   */
  private void createNotificationChannel(Context context) {
    // Create the NotificationChannel, but only on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = context.getString(R.string.channel_name);
      String description = context.getString(R.string.channel_description);
      // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up
      // notifications.
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system
      NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  // 注册回调
  private ICallBackResultService mPushCallback = new ICallBackResultService() {
    @Override
    public void onRegister(int code, String registerId) {
      //注册结果回调，注册成功或者失败

      if (code == 0) {//注册状态成功
        // Answers the pending initialize call with the id, then clears methodResult so a later
        // callback cannot answer it twice.
        if (methodResult != null){
          methodResult.success(registerId);
        }
        methodResult = null;
        //通知一下flutter那边注册成功
        if (instance != null) {
          // Also pushes the id to Dart, so listeners hear of ids from registrations that have no
          // pending Result.
          instance.channel.invokeMethod("registerIdCallBack", registerId, new Result() {
            @Override
            public void success(Object o) {
              // Dart's reply is only logged; a non-Boolean reply is ignored.
              if (o instanceof Boolean) {
                Boolean status = (Boolean) o;
                Log.d("回调注册id结果", "status: " + status);
              }
            }

            @Override
            public void error(String s, String s1, Object o) {
              Log.d("回调注册id结果", "出错误了");
            }

            @Override
            public void notImplemented() {

            }
          });
        }

        LogUtil.i("注册成功", "registerId:" + registerId);
      } else {//注册状态失败
        // The failure answer is null; registerId is logged as the message text.
        if (methodResult != null){
          methodResult.success(null);
        }
        methodResult = null;
        LogUtil.i("注册失败", "code=" + code + ",msg=" + registerId);
      }

    }

    @Override
    public void onUnRegister(int code) {
      //反注册回调，code =0表示成功
      if (code == 0) {
        // unRegister's pending Result gets true for code 0 and false for any other code.
        if (methodResult != null){
          methodResult.success(true);
        }
        methodResult = null;
        LogUtil.i("注销成功", "code=" + code);
      } else {
        if (methodResult != null){
          methodResult.success(false);
        }
        methodResult = null;
        LogUtil.i("注销失败", "code=" + code);
      }
    }

    @Override
    public void onGetPushStatus(final int code, int status) {
      // Both code and status must be 0 for true; code 0 with status 1, for example, answers false.
      if (code == 0 && status == 0) {
        if (pushStatusResult != null){
          pushStatusResult.success(true);
        }
        pushStatusResult = null;
        LogUtil.i("Push状态正常", "code=" + code + ",status=" + status);
      } else {
        if (pushStatusResult != null){
          pushStatusResult.success(false);
        }
        pushStatusResult = null;
        LogUtil.i("Push状态错误", "code=" + code + ",status=" + status);
      }
    }


    @Override
    public void onGetNotificationStatus(final int code, final int status) {
      // Same rule as push status, answered through notificationStatusResult, so a pending
      // push-status request is unaffected.
      if (code == 0 && status == 0) {
        if (notificationStatusResult != null){
          notificationStatusResult.success(true);
        }
        notificationStatusResult = null;
        LogUtil.i("通知状态正常", "code=" + code + ",status=" + status);
      } else {
        if (notificationStatusResult != null){
          notificationStatusResult.success(false);
        }
        notificationStatusResult = null;
        LogUtil.i("通知状态错误", "code=" + code + ",status=" + status);
      }
    }

    @Override
    public void onSetPushTime(int code, String result) {
      // No Result is pending for push time; the outcome is only logged.
      LogUtil.i("SetPushTime", "code=" + code + ",result:" + result);
    }
  };


  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Each branch either answers its Result directly or leaves it pending for a callback; unknown
    // names answer notImplemented.
    switch (call.method) {
      case GET_PLATFORM_VERSION:
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      case INITIALIZE:
        // Registrar.context() is the application context; getStdID receives the same one.
        initialize(mRegistrar.context(),call,result);
        break;
      case GET_REGISTER:
        getRegister(result);
        break;
      case GET_REGISTER_ID:
        getRegisterId(result);
        break;
      case UNREGISTER:
        unRegister(result);
        break;
      case GET_PUSH_STATUS:
        getPushStatus(result);
        break;
      case IS_SUPPORT_PUSH:
        isSupportPush(call, result);
        break;
      case GET_NOTIFICATION_STATUS:
        getNotificationStatus(result);
        break;
      case OPEN_NOTIFICATION_SETTINGS:
        openNotificationSettings(call, result);
        break;
      case PAUSE_PUSH:
        pausePush(result);
        break;
      case RESUME_PUSH:
        resumePush(result);
        break;
      case SET_APP_BADGE_COUNT:
        setAppBadgeCount(call, result);
        break;
      case GET_STD_ID:
        getStdID(mRegistrar.context(),call,result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  private void getStdID(Context context, MethodCall call, Result result) {
    // Created on the calling thread, so the worker's message is handled on that thread's Looper,
    // where Flutter method calls arrive.
    Handler handler = new StdIdHandler(result);
    try {
      if (StdIDSDK.isSupported()) {
        // The StdIDSDK queries run on a worker thread, and the map is handed back through the
        // handler.
        new Thread(new Runnable() {
          @Override
          public void run() {
            String ouid = null;
            // 查询ouid当前是否可用
            boolean ouidStatus = StdIDSDK.getOUIDStatus(context);
            // When the status check fails, ouid stays null, so Dart gets a map whose "ouid" is
            // null and whose "duid" is whatever getDUID returned.
            if (ouidStatus) {
              // ouid 可用，拿到了ouid
              ouid = StdIDSDK.getOUID(context);
            }
            // 获取duid
            String duid = StdIDSDK.getDUID(context);

            Map<String,String> stdIds = new HashMap<>();
            stdIds.put("ouid",ouid);
            stdIds.put("duid",duid);
            Message message = new Message();
            message.what = MSG_WHAT_ID;
            message.obj = stdIds;
            handler.sendMessage(message);
          }
        }).start();
      } else {
        //不支持
        result.success(null);
      }
    } catch (Exception e) {
      // Any exception answers null, like the unsupported case.
      e.printStackTrace();
      result.success(null);
    }
  }

  /**
   * Bound to the thread that created it; answers its own Result with the map for MSG_WHAT_ID and
   * ignores other message codes.
   */
  private class StdIdHandler extends Handler {
    private final Result result;

    StdIdHandler(Result result) {
      this.result = result;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MSG_WHAT_ID:
          //获得ouid或者duid
          result.success(msg.obj);
          break;
        default:
          break;
      }
    }
  }


  private void isSupportPush(MethodCall methodCall, Result result) {
    result.success(HeytapPushManager.isSupportPush());
  }

  private void openNotificationSettings(MethodCall methodCall, Result result) {
    //打开通知设置
    HeytapPushManager.openNotificationSettings();
    // Answers true right after the request; it does not report whether the settings screen opened.
    result.success(true);
  }

  private void getNotificationStatus(Result result) {
    //结果由onGetNotificationStatus回调返回
    notificationStatusResult = result;
    // The Result stays in notificationStatusResult until onGetNotificationStatus answers it.
    HeytapPushManager.getNotificationStatus();
  }

  private void getRegisterId(Result result) {
    // Answers synchronously with whatever id the SDK returns at this moment.
    result.success(HeytapPushManager.getRegisterID());
  }

  private void getRegister(Result result) {
    HeytapPushManager.getRegister();
    // Answers true immediately, without waiting for any callback.
    result.success(true);
  }

  private void unRegister(Result result) {
//        回调结果为onUnRegister(int code)
    methodResult = result;
    // Shares methodResult with initialize; calling this while initialize is still pending replaces
    // that pending Result.
    HeytapPushManager.unRegister();
  }

  private void getPushStatus(Result result) {
    pushStatusResult = result;

    // Answered later in onGetPushStatus, which clears pushStatusResult.
    HeytapPushManager.getPushStatus();
  }

  private void resumePush(Result result) {
//        恢复推送服务
    HeytapPushManager.resumePush();
    // Answers true right after the request, not after the service resumes.
    result.success(true);
  }

  private void pausePush(Result result) {
//        暂停推送服务
    HeytapPushManager.pausePush();
    // Answers true right after the request, not after the service pauses.
    result.success(true);
  }

  private void setAppBadgeCount(MethodCall methodCall, Result result) {
    // The argument is a bare Integer, not a map.
    Integer arguments = (Integer) methodCall.arguments;

    // Unboxed comparison; calls with 5 then 5 write and store 5 first, then the second returns
    // true without touching the provider.
    if (mCurrentTotalCount == arguments) {
      result.success(true);
      return;
    }
    // Stored before the write, so after a failed write the same count is skipped on the next call.
    mCurrentTotalCount = arguments;

    try {
      Bundle extra = new Bundle();
      extra.putInt("app_badge_count", mCurrentTotalCount);
      // Calls the badge content provider's "setAppBadgeCount" method with the count under
      // "app_badge_count"; activeContext() is the current activity when one exists.
      mRegistrar.activeContext().getContentResolver().call(Uri.parse("content://com.android.badge/badge"), "setAppBadgeCount", null, extra);
      result.success(true);
    } catch (Exception e) {
      // A missing provider or a refused call lands here and answers false.
      LogUtil.e("更新角标出错", "Write unread number FAILED!!! e = " + e);
      result.success(false);
    }
  }

}
