/*
 * Opens a native web page activity when Flutter asks over the flutter_plugin_xwebview channel.
 * registerWith stores the registrar and channel in static fields, so the most recent registration
 * is the one every instance sees. A launchWebview call carries a map whose url, cookie, cookieUrl,
 * nativeDataStr and postData entries are copied into an Intent for XWebActivity. That Intent is
 * started from the registrar's active context.
 */
package com.rensanor.flutterpluginxwebview;

import android.content.Intent;
import android.os.Build;

import com.rensanor.flutterpluginxwebview.activity.XWebActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Map;

/** FlutterPluginXwebviewPlugin */
public class FlutterPluginXwebviewPlugin implements MethodChannel.MethodCallHandler {
  public static PluginRegistry.Registrar hostRegistrar;
  public static MethodChannel channel;

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel chnn = new MethodChannel(registrar.messenger(), "flutter_plugin_xwebview");
    chnn.setMethodCallHandler(new FlutterPluginXwebviewPlugin());
    hostRegistrar = registrar;
    channel = chnn;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if(call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    }else if(call.method.equals("launchWebview")) {
      Object arguments = call.arguments;
      // Arguments that are not a Map start nothing and are answered with an error.
      if(arguments instanceof Map) {
        launchWebview((Map<String, Object>) arguments);
        result.success(null);
      }else{
        result.error(call.method, "arguments must be a Map", null);
      }
    }else{
      result.notImplemented();
    }
  }

  /**
   * Cookies arrive as a name-to-value map and are flattened to "name=value" strings, so {"sid":
   * "42"} becomes ["sid=42"]. The other fields pass through as strings and are null when absent
   * from the map.
   */
  public void launchWebview(Map<String, Object> params){
    Map<String, String> cookie = (Map<String, String>) params.get("cookie");
    String url = (String) params.get("url");
    String cookieUrl = (String) params.get("cookieUrl");
    String nativeDataStr = (String) params.get("nativeDataStr");
    String postData = (String) params.get("postData");

    ArrayList<String> cookies = new ArrayList<>();
    for (Map.Entry<String, String> entry : cookie.entrySet()) {
      cookies.add(entry.getKey() + "="+ entry.getValue());
    }

    Intent intent = new Intent(hostRegistrar.activeContext(), XWebActivity.class);
    intent.putExtra("url",   url);
    intent.putExtra("cookies",   cookies);
    intent.putExtra("cookieUrl",   cookieUrl);
    intent.putExtra("nativeDataStr",   nativeDataStr);
    intent.putExtra("postData",  postData);
    hostRegistrar.activeContext().startActivity(intent);
  }
}
