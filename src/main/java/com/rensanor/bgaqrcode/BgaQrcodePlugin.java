package com.rensanor.bgaqrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.rensanor.bgaqrcode.activity.HybridScanActivity;
import com.rensanor.bgaqrcode.activity.ScanQRCodeActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BgaQrcodePlugin: one method per scanning screen. The screen it opens replies through
 * globalResult, which holds the result of the last call.
 */
public class BgaQrcodePlugin implements MethodChannel.MethodCallHandler {
  public static MethodChannel.Result globalResult;
  private final PluginRegistry.Registrar registrar;

  public BgaQrcodePlugin(PluginRegistry.Registrar registrar) {
    this.registrar = registrar;
  }

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "bga_qrcode");
    channel.setMethodCallHandler(new BgaQrcodePlugin(registrar));
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Activity activity = registrar.activity();
    Map<String, Object> args = call.arguments instanceof Map ? (Map<String, Object>) call.arguments : new HashMap<>();
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("scanQRCode")) {
      // Stock check: toolbarTitle, param (posted to url, its depotIds replied as depotId), token, hasCheckIme.
      globalResult = result;
      Intent intent = new Intent(activity, ScanQRCodeActivity.class);
      intent.putExtra("toolbarTitle", (String) args.get("toolbarTitle"));
      intent.putExtra("token", (String) args.get("token"));
      intent.putExtra("url", (String) args.get("url"));
      Map<String, String> param = (Map<String, String>) args.get("param");
      intent.putExtra("param", param != null ? new HashMap<>(param) : new HashMap<String, String>());
      List<String> hasCheckIme = (List<String>) args.get("hasCheckIme");
      if (hasCheckIme != null) {
        intent.putStringArrayListExtra("hasCheckIme", new ArrayList<>(hasCheckIme));
      }
      activity.startActivity(intent);
    } else if (call.method.equals("hybridScan")) {
      // Continuous scan: the arguments are the screen's params (toolBarTitle).
      globalResult = result;
      Intent intent = new Intent(activity, HybridScanActivity.class);
      intent.putExtra("params", new HashMap<>(args));
      activity.startActivity(intent);
    } else {
      result.notImplemented();
    }
  }
}
