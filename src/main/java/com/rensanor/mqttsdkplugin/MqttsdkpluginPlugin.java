/*
 * Bridges a Flutter method channel named "mqttsdkplugin" to an Android MQTT push service.
 * registerWith creates the channel and installs a handler bound to the host activity, and
 * onMethodCall dispatches on the method name. A registerNotification call parses JSON arguments
 * into credential and terminal profiles, which are kept in public static fields. It then calls
 * register, which starts MqttService, subscribes a receiver holding the same static channel to
 * three MQTT broadcast actions, and prepares notifications. The other calls report connection
 * state, set the language or return version strings.
 */
package com.rensanor.mqttsdkplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.rensanor.mqtt.entity.MqttAppInfo;
import com.rensanor.mqtt.entity.MqttDeviceInfo;
import com.rensanor.mqtt.entity.MqttRegisterInfo;
import com.rensanor.mqtt.entity.Notifications;
import com.rensanor.mqtt.func.MqttReceiver;
import com.rensanor.mqtt.sdk.profile.CredentialProfile;
import com.rensanor.mqtt.sdk.profile.TerminalProfile;
import com.rensanor.mqtt.service.MqttService;
import com.rensanor.mqtt.utils.SysUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class MqttsdkpluginPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = MqttsdkpluginPlugin.class.getSimpleName();

    private Activity activity;

    public MqttsdkpluginPlugin(Activity activity){
        this.activity = activity;
    }

    /**
     * Shared static set by registerWith and handed to each new MqttReceiver, so registerWith must
     * run before registerNotification for the receiver to get a usable channel.
     */
    public static MethodChannel channel;
    public static CredentialProfile credentialProfile;
    public static TerminalProfile terminalProfile;

    public static String broker;
    /**
     * Holds this default only until registerNotification or setLanguage overwrites it.
     */
    public static String language = "en_US";

    /** Plugin registration. */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), "mqttsdkplugin");
        channel.setMethodCallHandler(new MqttsdkpluginPlugin(registrar.activity()));
    }
    private Activity getActivity() {
        return activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            // Joins the Android release, brand, model and the vendor version string from SysUtils
            // into one text reply.
            result.success("Android 版本" + Build.VERSION.RELEASE + ", 厂商 " + Build.BRAND + ", 手机型号 " + Build.MODEL + ", 系统版本 " + SysUtils.getModVersion(Build.BRAND));
        } else if (call.method.equals("registerNotification")) {
            // The arguments carry the app secret, so they are not logged
            Log.d(TAG, "registerNotification");

            Gson gson = new Gson();
            // The arguments' string form must be JSON matching MqttRegisterInfo; device and app
            // details are both read from it.
            MqttRegisterInfo mqttRegisterInfo = gson.fromJson(call.arguments.toString(), MqttRegisterInfo.class);

            MqttDeviceInfo mqttDeviceInfo = mqttRegisterInfo.getDeviceInfo();
            MqttAppInfo mqttAppInfo = mqttRegisterInfo.getAppInfo();

            credentialProfile = new CredentialProfile(mqttAppInfo.getAppId(), mqttAppInfo.getAppSecret());

            String systemVersion = SysUtils.getModVersion(Build.BRAND);
            // A result of "Unknown" falls back to the plain Android release, so the terminal
            // profile always gets some version text.
            if (systemVersion.equals("Unknown")) {
                systemVersion = Build.VERSION.RELEASE;
            }
            // The model and brand sent from Dart are used only when they are non-null and
            // non-empty; otherwise Build.MODEL and Build.BRAND fill in, so an empty brand ""
            // becomes the phone's own brand.
            terminalProfile = new TerminalProfile(mqttDeviceInfo.getTerminalNumber(), mqttDeviceInfo.getTerminalType(), mqttAppInfo.getAccountId(), (null != mqttDeviceInfo.getTerminalModel() && !"".equals(mqttDeviceInfo.getTerminalModel()))?mqttDeviceInfo.getTerminalModel():Build.MODEL, (null != mqttDeviceInfo.getTerminalBrand() && !"".equals(mqttDeviceInfo.getTerminalBrand()))?mqttDeviceInfo.getTerminalBrand():Build.BRAND, systemVersion);
            Log.d(TAG, terminalProfile.toString());
            // Broker, language and both profiles are stored before register starts the service.
            broker = mqttAppInfo.getBroker();
            language = mqttAppInfo.getLanguage();

            register(result);
        } else if (call.method.equals("checkConnect")) {
            Map<String, Boolean> map = new HashMap<>();
            // Reports false while the service's push proxy has not been created, which also avoids
            // dereferencing null.
            map.put("connect", MqttService.pushProxy != null && MqttService.pushProxy.isConnected());
            result.success(map);
        } else if (call.method.equals("setLanguage")) {
            language = call.arguments.toString();
            Log.d(TAG, "language = " + language);
            result.success(null);
        } else if (call.method.equals("getSystemVersion")) {
            String systemVersion = SysUtils.getModVersion(Build.BRAND);
            Log.d(TAG, "systemVersion = " + systemVersion);
            result.success(systemVersion);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Replies as soon as the service start is requested and the receiver is registered, without
     * waiting for the MQTT connection; checkConnect reports that state separately.
     */
    private void register(final MethodChannel.Result result) {
        //实现接收推送广播注册监听
        MqttReceiver mqttReceiver = new MqttReceiver(channel);

        //发送请求，开始连接云宝
        final Intent bindIntent = new Intent();
        bindIntent.setClass(getActivity(), MqttService.class);
        activity.startService(bindIntent);

        // Matches message arrival, connection loss and delivery completion broadcasts, with the
        // plugin's own category added.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mqtt.MESSAGE_RECEIVED");
        intentFilter.addAction("com.mqtt.CONNECTION_LOST");
        intentFilter.addAction("com.mqtt.DELIVERY_COMPLETE");
        intentFilter.addCategory("com.rensanor.mqttsdkplugin");
        //注册广播,接收云宝发送的广播信息
        getActivity().registerReceiver(mqttReceiver, intentFilter);
        //注册消息到达提示公共类
        Notifications.I.init(getActivity().getApplicationContext());

        int id = getActivity().getApplicationInfo().icon;
        // A resource id of 0 means the application declares no icon, so the plugin's bundled
        // launcher drawable is used instead.
        if (id != 0) {
            Notifications.I.setSmallIcon(id);
        } else {
            Notifications.I.setSmallIcon(R.drawable.ic_launcher);
        }

        // The reply is a map with a single "success" key holding a fixed message.
        Map<String, String> map = new HashMap<>();
        map.put("success", "准备工作完成");
        result.success(map);
    }
}
