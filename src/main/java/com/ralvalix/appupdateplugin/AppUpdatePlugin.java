/*
 * Handles calls on the "app_update_plugin" Flutter method channel, dispatching by method name to
 * show an app-update dialog tied to a downloader, to show or dismiss a system-maintenance tip, to
 * open an app's market page, or to open a URL. One static instance is reused across registrations
 * with the same registrar, so the updater, dialog views and upgrading flag persist between calls.
 * All dialog work goes through the shared AppDialog.INSTANCE, which also receives download
 * progress. showUpdateDialog must run before the dialog's OK button can start a download.
 */
package com.ralvalix.appupdateplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralvalix.appupdateplugin.app.dialog.AppDialog;
import com.ralvalix.appupdateplugin.app.dialog.AppDialogConfig;
import com.ralvalix.appupdateplugin.app.updater.AppUpdater;
import com.ralvalix.appupdateplugin.app.updater.UpdateConfig;
import com.ralvalix.appupdateplugin.app.updater.callback.UpdateCallback;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppUpdatePlugin implements MethodChannel.MethodCallHandler {
  static AppUpdatePlugin _instance = null;

  /** Plugin registration. */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "app_update_plugin");
    // A new instance is made only on first registration or when the registrar changes; otherwise
    // the existing state is kept.
    if (_instance == null || _instance.registrar != registrar){
      _instance = new AppUpdatePlugin(registrar);  
    }
    channel.setMethodCallHandler(_instance);
  }

  private final PluginRegistry.Registrar registrar;
  /**
   * Set when the maintenance tip is shown and cleared on dismissal; together with mUpgradeTip it
   * keeps a second tip from being stacked.
   */
  private boolean isSysUpgrading;
  private View mDialogContent;
  private View mUpgradeTip;
  private AppUpdater appUpdater;

  AppUpdatePlugin(PluginRegistry.Registrar registrar) {
    this.registrar = registrar;
    this.isSysUpgrading = false;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Each branch replies exactly once through result; unknown method names get notImplemented.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("checkAppUpdate")) {
      Object args = call.arguments;
      if (args instanceof Map){
        this.showUpdateDialog((Map) args);
        result.success(null);
      } else {
        // Arguments that are not a Map are reported with the method name as the error code.
        result.error(call.method, "arguments must be a Map", null);
      }
    } else if (call.method.equals("checkSystemUpgrade")) {
      Object args = call.arguments;
      if (args instanceof Map){
        this.showSystemUpgradeDialog((Map) args);
        result.success(null);
      } else {
        result.error(call.method, "arguments must be a Map", null);
      }
    } else if (call.method.equals("dismissSystemUpgradeDialog")) {
      this.dismissSystemUpgradeDialog();
      result.success(null);
    } else if (call.method.equals("gotoMarket")) {
      Object args = call.arguments;
      if (args instanceof Map){
        Map map = (Map) args;
        String appPkg = (String) map.get("appPkg");
        String marketPkg = (String) map.get("marketPkg");
        // A false return means no market activity could be launched.
        if (this.gotoMarket(appPkg, marketPkg)) {
          result.success(null);
        } else {
          result.error(call.method, "no market app opened", null);
        }
      } else {
        result.error(call.method, "arguments must be a Map", null);
      }
    } else if (call.method.equals("openUrlInBrowser")) {
      Object args = call.arguments;
      if (args instanceof String){
        this.openUrlInBrowser((String) args);
        result.success(null);
      } else {
        result.error(call.method, "arguments must be a String", null);
      }
    } else {
      result.notImplemented();
    }
  }

  public void showUpdateDialog(Map map){
    String dlUrl = (String) map.get("dlUrl");
    String updateInfo =(String) map.get("updateInfo");
    // updateLevel must be present and an integer, since the cast unboxes it; a level of 1 hides
    // the cancel button.
    int updateLevel = (int) map.get("updateLevel");
    String verName = (String) map.get("verName");
    UpdateConfig updateConfig = new UpdateConfig();
    updateConfig.setUrl(dlUrl);
    // Downloads go to a fixed file name inside a hidden folder on external storage.
    updateConfig.setFilename("RALVALIXAppUpdater.apk");
    updateConfig.setPath(Environment.getExternalStorageDirectory()+"/.AppUpdater");

    // Each call replaces the previous updater reference, so the OK listener and progress callback
    // act on the newest one.
    appUpdater = new AppUpdater(registrar.activeContext(),updateConfig);
    AppDialogConfig config = new AppDialogConfig();
  // 设置确定按钮文字和点击事件
    config.setLayoutId(R.layout.dialog)
      .setOk("立即更新")
      .setHideCancel(updateLevel == 1)
      .setHideProgressBar(false)
      .setTitle("叶子V"+verName)
      .setMainTitle("发现新版本").setContent(updateInfo)
      .setOnClickOk(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starting the download also removes the cancel button, so the dialog cannot be
            // dismissed mid-download.
            if (appUpdater != null){
              appUpdater.start();
            }
            if(AppDialog.INSTANCE != null){
              AppDialog.INSTANCE.dismissCancelButton();
            }
        }
    });
    // The view is built before the callback is registered; progress updates target the same shared
    // dialog.
    mDialogContent = AppDialog.INSTANCE.createAppDialogView(registrar.activeContext(), config);
    appUpdater.setUpdateCallback(new UpdateCallback() {
        @Override
        public void onStart(String url) {
        }

        @Override
        public void onDownloading(boolean isDownloading) {
        }

        @Override
        public void onProgress(int progress, int total, boolean isChange) {
          // The maximum is reset on every progress event, but the bar moves only when isChange is
          // true.
          AppDialog.INSTANCE.setProgressbarMax(total);
          if(isChange){
            AppDialog.INSTANCE.setProgressbarProgress(progress);
          }
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onFinish(File file) {
        }

        @Override
        public void onCancel() {
        }
    });
    AppDialog.INSTANCE.showDialog(registrar.activeContext(), mDialogContent, false);
  }

  public void showSystemUpgradeDialog(Map map){
    String msg = (String) map.get("message");
    AppDialogConfig updateConfig = new AppDialogConfig();
      updateConfig
              .setLayoutId(R.layout.dialog)
              .setHideCancel(true)
              .setHideOK(true)
              .setMainTitle("系统升级维护")
              .setContent(msg == null ? "系统升级维护中，耐心等候，敬请谅解！" : msg)
              .setHideProgressBar(true);
    // When a tip is already showing, the call does nothing.
    if ((this.mUpgradeTip != null) && this.isSysUpgrading){
      // the upgrade tip is already showing
    }
    else{
      this.isSysUpgrading = true;
    
      this.mUpgradeTip = AppDialog.INSTANCE.createAppUpgradeDialogTip(this.registrar.activeContext(), updateConfig);

      AppDialog.INSTANCE.showDialog(this.registrar.activeContext(), this.mUpgradeTip, false);
    }
  }
  public void dismissSystemUpgradeDialog(){
    // The upgrading flag is cleared, but mUpgradeTip is kept, so the next call builds and shows a
    // fresh tip.
    AppDialog.INSTANCE.dismissDialog();
    this.isSysUpgrading = false;
  }

  public boolean gotoMarket(String appPkg, String marketPkg) {
    // The returned list is discarded; the call only logs the installed market packages.
    this.queryInstalledMarketPkgs();
      try {
          if (TextUtils.isEmpty(appPkg)){
              return false;
          }

          Uri uri = Uri.parse("market://details?id=" + appPkg);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          if (!TextUtils.isEmpty(marketPkg)) {
              intent.setPackage(marketPkg);
          } else {
              // Without a requested market package, a fixed default package is targeted.
              intent.setPackage("com.oppo.market");
          }
          // NEW_TASK lets the launch work even when the active context is not an activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          registrar.activeContext().startActivity(intent);
          return true;
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      return false;
  }
  
  public ArrayList<String> queryInstalledMarketPkgs() {
    ArrayList<String> marketPkgArr = new ArrayList<String>();
      Context mContext = registrar.activeContext();
      // A null context yields an empty list.
      if (mContext == null) {
          return marketPkgArr;
      }
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_APP_MARKET);
      PackageManager pManager = mContext.getPackageManager();
      List<ResolveInfo> appList = pManager.queryIntentActivities(intent,
              0);
      if (appList == null || appList.size() == 0) {
          return marketPkgArr;
      }
      for (int i = 0; i < appList.size(); i++) {
          // Starting from an empty name means an entry that throws is skipped but still logged.
          String pkgName = "";
          try {
              ResolveInfo info = appList.get(i);
              pkgName = info.activityInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
          // Only non-empty package names are added to the list.
          if (!TextUtils.isEmpty(pkgName)) {
            marketPkgArr.add(pkgName);
        }
        Log.i("marketPkg", pkgName);
    }
      return marketPkgArr;
  }
  public void openUrlInBrowser(String url){
    Intent it = new Intent();
    it.setAction(Intent.ACTION_VIEW);
    // The URL is parsed as given, with no scheme or empty-string check before launching.
    it.setData(Uri.parse(url));
    registrar.activeContext().startActivity(it);
  }
}
