// Stand-in for the push service's client (com.heytap.msp.push.HeytapPushManager): the push service of
// this device. It registers the app and keeps its register id, pauses and resumes push, and answers
// every call through the ICallBackResultService given at register, on the main thread as a service does.
package com.heytap.msp.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static final String REGISTER_ID = "register_id";
    private static Context context;
    private static ICallBackResultService callback;
    private static boolean paused;

    public static void init(Context context, boolean debug) {
        HeytapPushManager.context = context.getApplicationContext();
    }

    /** The device has the push service: supported once init has given it the app. */
    public static boolean isSupportPush() {
        return context != null;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        HeytapPushManager.callback = callback;
        String id = getRegisterID();
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            store().edit().putString(REGISTER_ID, id).apply();
        }
        paused = false;
        answerRegister();
    }

    /** Hands the register id to the callback again. */
    public static void getRegister() {
        answerRegister();
    }

    public static String getRegisterID() {
        return context == null ? null : store().getString(REGISTER_ID, null);
    }

    public static void unRegister() {
        store().edit().remove(REGISTER_ID).apply();
        answer(() -> callback.onUnRegister(0));
    }

    public static void pausePush() {
        paused = true;
    }

    public static void resumePush() {
        paused = false;
    }

    /** Status 0 while registered and not paused. */
    public static void getPushStatus() {
        int status = getRegisterID() != null && !paused ? 0 : 1;
        answer(() -> callback.onGetPushStatus(0, status));
    }

    /** Status 0 while the app's notifications are on. */
    public static void getNotificationStatus() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int status = manager.areNotificationsEnabled() ? 0 : 1;
        answer(() -> callback.onGetNotificationStatus(0, status));
    }

    /** The device here has notifications allowed: there is nothing to ask. */
    public static void requestNotificationPermission() {
    }

    public static void openNotificationSettings() {
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void answerRegister() {
        String id = getRegisterID();
        answer(() -> callback.onRegister(id != null ? 0 : -1, id));
    }

    private static void answer(Runnable call) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }

    private static SharedPreferences store() {
        return context.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
    }
}
