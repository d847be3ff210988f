/*
 * Handles the "event" bridge calls: a screenshot watcher and a bottom-sheet menu built from
 * page-supplied items. screenShot starts the listener at once through startListen. It then
 * registers app-state callbacks that restart the listener on each return to the foreground and
 * stop it on going to the background. startListen gates the listener on the storage permission
 * that fits the Android version, and on API 30 and up it shows a settings dialog when access is
 * missing. onBottomMenuClick parses the items with Gson, inflates one row per item into the
 * sheet's menu layout and reports each clicked row's name and index through the same callback.
 */
package com.quick.jsbridge.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalleria.utils.ImageUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.jsbridge.bridge.Callback;
import com.quick.jsbridge.bridge.IBridgeImpl;
import com.quick.jsbridge.utils.AppStateMonitor;
import com.quick.jsbridge.utils.GsonTypeAdapter;
import com.quick.jsbridge.utils.ScreenShotUtil;
import com.quick.jsbridge.view.IQuickFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventApi implements IBridgeImpl {

    private static final String TAG = "EventApi";

    // 注册对外的事件名称
    public static String RegisterName = "event";


    // 截屏监听
    public static void screenShot(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback screenCallback){

        //onResume > onPause > stop：暂时切换到其他应用，应用到后台；
        //onPause > stop > restart > onStart > onResume：从后台切换到这个应用；

        startListen(webLoader, screenCallback);
        // The listener is handed to AppStateMonitor with the same callback, so each foreground
        // switch runs the whole permission check in startListen again, and each background switch
        // stops the listener through the page context.
        AppStateMonitor.track(webLoader.getPageControl().getActivity().getApplication(),
                new AppStateMonitor.AppStateChangeListener() {
                    @Override
                    public void appTurnIntoForeground() {
                        // 前台
                        Log.d(TAG, "容器 - 处于前台");
                        // 启动监听
                        startListen(webLoader, screenCallback);
                    }

                    @Override
                    public void appTurnIntoBackGround() {
                        // 后台
                        Log.d(TAG, "容器 - 处于后台");
                        // 停止监听
                        ScreenShotUtil.stopListener(webLoader.getPageControl().getContext());
                    }
                });

    }

    // 开启监听
    private static void startListen(IQuickFragment webLoader, Callback screenCallback){

        // On API 30 and above the gate is all-files access, checked with
        // Environment.isExternalStorageManager, rather than a runtime permission grant.
        if (Build.VERSION.SDK_INT >= 30) {
            //版本号大于等于30的做判断全部文件读取权限
            if(Environment.isExternalStorageManager()){
                ScreenShotUtil.startListener(webLoader.getPageControl().getContext(), screenCallback);
            }else{
                // Without access the listener is not started; the callback is kept in
                // ScreenShotUtil's static field and the user is sent to the settings dialog.
                ScreenShotUtil.screenCallback = screenCallback;
                goSettingsDialog(webLoader.getPageControl().getActivity());
            }
        } else if (Build.VERSION.SDK_INT >= 23) {  // 版本号是23以上及以下
            // API 23 to 29 check the runtime WRITE_EXTERNAL_STORAGE grant; when it is missing the
            // only result is a log line, with no dialog and nothing sent to the callback.
            if(checkExtralStorage(webLoader.getPageControl().getContext())){
                ScreenShotUtil.startListener(webLoader.getPageControl().getContext(), screenCallback);
            } else {
                Log.d(TAG, "Android 11以下存储权限未获取");
            }
        } else {  // 版本号23以下
            // Below API 23 permissions are granted at install time, so the listener starts without
            // any check.
            ScreenShotUtil.startListener(webLoader.getPageControl().getContext(), screenCallback);
        }

    }

    /**
     * 显示"未授权指向应用权限"等信息的对话框
     */
    private static void goSettingsDialog(Activity activity) {
        //弹出对话框展示权限情况。
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.authorization_Statement);                         // 标题
        builder.setMessage(R.string.authorization_statement_tip);                   // 信息
        builder.setPositiveButton(R.string.to_authorize, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system screen for granting all-files access; the "package:" URI points
                // it at this app's own entry.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // The outcome returns to the activity's onActivityResult with request code 17; the
                // dialog has no negative button, so dismissing it just leaves access ungranted.
                activity.startActivityForResult(intent, 17);
            }
        });
        builder.create().show();

    }

    // 底部弹框菜单
    public static void onBottomMenuClick(IQuickFragment webLoader, WebView webView, JSONObject arguments, Callback callback){

        // If "items" is absent this is null, and items.toString() below throws. The catch reports
        // it as a failure, and no menu is built.
        JSONArray items = arguments.optJSONArray("items");

        try {

            // A custom adapter is registered for Map<String, Object>, so each item's values are
            // read through GsonTypeAdapter rather than Gson's default map handling.
            Gson gson = new GsonBuilder().registerTypeAdapter(
                    new TypeToken<Map<String, Object>>(){}.getType(), new GsonTypeAdapter()).create();

            List<Map<String, Object>> itemsData  = null;
            if(arguments != null){
                Type listType = new TypeToken<List<Map<String, Object>>>() {}.getType();
                // The JSON array is re-serialized and parsed into one map per row, e.g.
                // [{"name":"Share","icon":"..."}] yields a single map with keys name and icon.
                itemsData = gson.fromJson(items.toString(), listType);
            }

            // Rows are appended to the existing menu layout and nothing here clears it first, so a
            // second call adds its rows after the earlier ones.
            LinearLayout menuLl = webLoader.getAppletBottomSheet().getMenuLl();


            // Every item needs "name" and "icon". If one is missing, toString() throws and the
            // remaining items are skipped, while the ones already added stay; the call fails.
            for (int i = 0; i < itemsData.size(); i++) {
                Map<String, Object> item = itemsData.get(i);
                
                // Inflating with the parent but attachToRoot false gives the row layout params
                // from menuLl, while the row is attached explicitly by addView at the end.
                View menuItemView = LayoutInflater.from(webLoader.getPageControl().getContext())
                        .inflate(R.layout.applet_menu_item, menuLl, false);
                
                TextView text = menuItemView.findViewById(R.id.id_applet_menu_item_name);

                text.setText(item.get("name").toString());

                LinearLayout menuItemLl = menuItemView.findViewById(R.id.id_applet_menu_item);
                ImageView menuItemIcon = menuItemView.findViewById(R.id.id_applet_menu_item_icon);

                // 设置 ICON
                if(ImageUtils.isBase64Img(item.get("icon").toString())){
                    Bitmap bitmap = ImageUtils.stringToBitmap(item.get("icon").toString());
                    if(bitmap != null){
                        Glide.with(webView.getContext()).load(bitmap).into(menuItemIcon);
                    }
                }

                // The loop index is copied into a local the click listener can capture; it is the
                // zero-based row position.
                int which = i;

                menuItemLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 调用 onCallBack
                        Log.d(RegisterName, "点击了 " + item.get("name"));
                        // Payload example: clicking the second row, named Share, sends {name:
                        // Share, which: 1}; every click calls applySuccess on the same callback.
                        Map<String, Object> data = new HashMap<>();
                        data.put("name", item.get("name"));
                        data.put("which", which);

                        callback.applySuccess(data);

                    }
                });

                menuLl.addView(menuItemView);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any exception from parsing or building rows is reported as a failure carrying the
            // exception message.
            callback.applyFail(e.getMessage());
        }


    }


    /**
     * 检验间读取权限
     */
    private static boolean checkExtralStorage(Context context) {
        // Only WRITE_EXTERNAL_STORAGE is checked; this is the storage gate used for API 23 to 29.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
