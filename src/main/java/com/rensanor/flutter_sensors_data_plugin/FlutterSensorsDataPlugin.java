/*
 * Bridges the flutter_sensors_data_plugin method channel to the SensorsData analytics SDK on
 * Android. onMethodCall dispatches each call by method name. It reads the arguments as a
 * positional list and forwards them to SensorsDataAPI.sharedInstance(), turning map arguments into
 * JSONObject through getProperties first. The SDK is started only by startWithConfig, which stores
 * the server URL in Service_Url and then runs initSensorsDataSDK with the registrar's current
 * activity, so tracking calls are meant to come after it. Every handled call answers with success,
 * and unknown names get notImplemented.
 */
package com.rensanor.flutter_sensors_data_plugin;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** FlutterSensorsDataPlugin */
public class FlutterSensorsDataPlugin implements MethodChannel.MethodCallHandler {
  private static final String TAG = FlutterSensorsDataPlugin.class.getSimpleName();
  /**
   * Kept from registration so later calls can reach the host activity through mActivity().
   */
  private PluginRegistry.Registrar registrar;
  /**
   * Set by "startWithConfig" and read by initSensorsDataSDK, so it must be assigned before that
   * call. It holds the last URL received.
   */
  public String Service_Url = null;
  /**
   * One instance is created per registration and serves every call on its channel.
   */
  public FlutterSensorsDataPlugin(PluginRegistry.Registrar r) {
    this.registrar = r;
  }

  private Activity mActivity() {
    return this.registrar.activity();
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // The channel name is the key the Flutter side must use; calls sent on any other name never
    // reach this handler.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "flutter_sensors_data_plugin");
    channel.setMethodCallHandler(new FlutterSensorsDataPlugin(registrar));
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Log.d(TAG,  "call.method = " + call.method);
    // Arguments are cast to List once, up front, for the cases that index by position; a null
    // argument gives a null list.
    List args = getList(call.arguments);

    switch (call.method){
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;

      //用户登录
      case "login":{
        List<String> loginIdList = (List<String>) call.arguments;
        SensorsDataAPI.sharedInstance().login(loginIdList.get(0));
        result.success(null);
        break;
      }

      case "startWithConfig":{
        List<String> serviceUrl = (List<String>) call.arguments;
        // A null or empty list is not reported as an error: the call still succeeds but returns a
        // message string instead of null, and the SDK stays unstarted.
        if( serviceUrl!=null && serviceUrl.size()>0 ){
          Service_Url  = serviceUrl.get(0);
          initSensorsDataSDK();
          result.success(null);
        }else{
          result.success("无有效的服务器地址");
        }
        break;
      }

      case "getDistinctId": {
        result.success(SensorsDataAPI.sharedInstance().getDistinctId());
        break;
      }

      //上报事件属性
      case "track":{
        // A second element selects the overload with properties, so ["buy", {"price": 3}] tracks
        // event buy with {"price":3}, while ["buy"] tracks it bare. trackInstallation,
        // trackTimerEnd and trackViewScreen make the same two-way choice.
        if( args.size()>1 ){
          SensorsDataAPI.sharedInstance().track(args.get(0).toString(),getProperties((Map) args.get(1)));
        }else{
          SensorsDataAPI.sharedInstance().track(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //上报首次安装事件
      case "trackInstallation":{
        if( args.size()>1 ){
          SensorsDataAPI.sharedInstance().trackInstallation(args.get(0).toString(),getProperties((Map) args.get(1)));
        }else{
          SensorsDataAPI.sharedInstance().trackInstallation(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //初始化事件计时器
      case "trackTimerStart":{
        SensorsDataAPI.sharedInstance().trackTimerStart(args.get(0).toString());
        result.success(null);
        break;
      }

      //结束事件计时器, 上报事件
      case "trackTimerEnd":{
        if( args.size()>1 ){
          SensorsDataAPI.sharedInstance().trackTimerEnd(args.get(0).toString(),getProperties((Map) args.get(1)));
        }else{
          SensorsDataAPI.sharedInstance().trackTimerEnd(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //清除所有正在进行的事件计时器
      case "clearTrackTimer":{
        SensorsDataAPI.sharedInstance().clearTrackTimer();
        result.success(null);
        break;
      }

      //用户登出
      case "logout":{
        SensorsDataAPI.sharedInstance().logout();
        result.success(null);
        break;
      }

      //页面浏览
      case "trackViewScreen":{
        if( args.size()>1 ){
          SensorsDataAPI.sharedInstance().trackViewScreen(args.get(0).toString(), getProperties((Map) args.get(1)));
        }else{
          SensorsDataAPI.sharedInstance().trackViewScreen(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //设置用户属性
      case "profileSet":{
        Log.d(TAG,  "list 0 " + args.get(0));
        // A null first element skips the profile update, but the call still reports success.
        if (args.get(0)!=null){
          SensorsDataAPI.sharedInstance().profileSet(getProperties((Map) args.get(0)));
        }
        result.success(null);
        break;
      }

      //首次设置用户的一个或多个Profile
      case "profileSetOnce":{
        if (args.get(0)!=null){
          SensorsDataAPI.sharedInstance().profileSetOnce(getProperties((Map) args.get(0)));
        }
        result.success(null);
        break;
      }

      //删除用户的某一个Profile
      case "profileUnset":{
        if( args!=null && args.size()>0 ){
          SensorsDataAPI.sharedInstance().profileUnset(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //增加数值型属性的值，参数按 名称, 数值 成对传入
      case "profileIncrement":{
        // Arguments arrive flattened as name, value, name, value, and length counts whole pairs.
        // For example ["age", 1, "score", 5, "x"] gives length 2, increments age by 1 and score by
        // 5, and drops the trailing x. Values must already be Numbers as received from the
        // channel.
        int length = args.size() / 2;
        if (args.get(0)!=null){
          Map<String,Number> map =new HashMap();
          for (int i = 0; i < length; i++) {
            map.put(args.get(i * 2).toString(), (Number) args.get(i * 2 + 1));
          }
          SensorsDataAPI.sharedInstance().profileIncrement(map);
        }
        result.success(null);
        break;
      }

      //为一个列表类型的Profile增加一个或多个元素
      case "profileAppend":{
        if( args!=null && args.size()>1 ){
          // Collecting into a set drops repeated values, so ["tags", ["a", "a", "b"]] appends only
          // a and b.
          Set<String> set = new HashSet<>();
          for (String str : (ArrayList<String>)args.get(1)) {
            set.add(str);
          }
          SensorsDataAPI.sharedInstance().profileAppend(args.get(0).toString(), set);
        }
        result.success(null);
        break;
      }

      //删除用户的所有Profile。
      case "profileDelete":{
        SensorsDataAPI.sharedInstance().profileDelete();
        result.success(null);
        break;
      }

      //设置公共属性（super property）
      case "registerSuperProperties":{
        if (args.get(0)!=null){
          SensorsDataAPI.sharedInstance().registerSuperProperties(getProperties((Map) args.get(0)));
        }
        result.success(null);
        break;
      }

      //删除单个已设置的 super property。
      case "unregisterSuperProperty":{
        if( args!=null ){
          SensorsDataAPI.sharedInstance().unregisterSuperProperty(args.get(0).toString());
        }
        result.success(null);
        break;
      }

      //清空所有已设置的 super property。
      case "clearSuperProperties":{
        SensorsDataAPI.sharedInstance().clearSuperProperties();
        result.success(null);
        break;
      }

      default:
        result.notImplemented();
    }
  }

  private List getList(Object arg){
    return (List) arg;
  }

  private void  initSensorsDataSDK(){
    Log.d(TAG, "initSensorsDataSDK");
    // Any exception from building the options or starting the SDK is caught and printed here, so
    // startWithConfig still answers success even when the SDK did not start.
    try {
      SAConfigOptions saConfigOptions = new SAConfigOptions(Service_Url);
      // 通过 SAConfigOptions 对象设置各项配置
      saConfigOptions.setAutoTrackEventType(
                      // 开启全部自动采集事件类型
                      SensorsAnalyticsAutoTrackEventType.APP_START | SensorsAnalyticsAutoTrackEventType.APP_END
                              | SensorsAnalyticsAutoTrackEventType.APP_CLICK | SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN
              )
              // 关闭 log
              .enableLog(false)
              // 开启 crash 信息采集
              .enableTrackAppCrash();

      // Starting needs a context, taken from the registrar's current activity at the moment of the
      // call.
      SensorsDataAPI.startWithConfigOptions(mActivity(), saConfigOptions);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 把属性设置成json格式
   * @param map 属性集合
   * @return json格式的参数
   */
  private JSONObject getProperties(Map<Object, Object> map ){
    // A null map yields null rather than an empty object, and the callers pass that null on to the
    // SDK.
    if(map==null){
      Log.d(TAG,  "map 为空");
      return null;
    }

    JSONObject json=null;
    try {
      json = new JSONObject();
      Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
      while(it.hasNext()){
        Map.Entry<Object, Object> entry = it.next();
        Log.d(TAG,  entry.getKey().toString() + "," + entry.getValue());
        // Keys become strings through toString and values are stored as received. If put throws,
        // the loop stops and the object holding the entries added so far is returned.
        json.put(entry.getKey().toString(),entry.getValue());
      }
    } catch (JSONException e) {
      Log.d(TAG,  "解析异常：" + e.getMessage());
      e.printStackTrace();
    }
    return json;
  }
}
