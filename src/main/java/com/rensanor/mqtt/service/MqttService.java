/*
 * IntentService that, on each start, first sets up foreground support (MqttJobService on API 26
 * and later, MqttFakeService below that) and then lets the base class pass the intent to
 * onHandleIntent on a worker thread. There it reads the profiles and broker from static fields of
 * MqttsdkpluginPlugin, stores a new PushProxy in the static pushProxy, and retries connecting
 * until the proxy reports it is connected.
 */
package com.rensanor.mqtt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.rensanor.mqtt.sdk.PushProxy;
import com.rensanor.mqtt.sdk.exception.PushException;
import com.rensanor.mqtt.sdk.profile.CredentialProfile;
import com.rensanor.mqtt.sdk.profile.TerminalProfile;
import com.rensanor.mqttsdkplugin.MqttsdkpluginPlugin;

public class MqttService extends IntentService {
    public static final String TAG = MqttService.class.getSimpleName();

    public MqttService() {
        super("MqttService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "-onHandleIntent-");
        credentialProfile = MqttsdkpluginPlugin.credentialProfile;
        terminalProfile = MqttsdkpluginPlugin.terminalProfile;
        // Both plugin profiles must be set before the intent arrives; if either is null, the
        // toString call here throws.
        Log.d(TAG, credentialProfile.toString() + "\n " + terminalProfile.toString());
        pushProxy = new PushProxy(credentialProfile, terminalProfile, this);

        // Runs at most 60 checks 10 s apart, about 10 minutes in total. A connect that succeeds on
        // pass i is seen at the check on pass i + 1, and failed connects or interrupted sleeps are
        // only printed before the loop goes on.
        for (int i = 0; i < 60; i++) {
            if (pushProxy.isConnected()) {
                Log.d(TAG, "已连接,i = " + i);
                break;
            } else {
                Log.d(TAG, "长连接未建立，尝试第 " + i + " 次");
                try {
                    pushProxy.connect(MqttsdkpluginPlugin.broker);
                } catch (PushException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "-连接过程完成-");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    CredentialProfile credentialProfile;
    TerminalProfile terminalProfile;
    /**
     * Static, so each handled intent replaces the proxy that other code can see.
     */
    public static PushProxy pushProxy;


    public static final String ACTION_MESSAGE_ARRIVED = "com.mqtt.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.mqtt.NOTIFICATION_OPENED";
    public static final String ACTION_CONNECTION_LOST = "com.mqtt.CONNECTION_LOST";
    public static final String ACTION_DELIVERY_COMPLETE = "com.mqtt.DELIVERY_COMPLETE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建Job
            MqttJobService.startForeground(this);
        } else {
            // 创建一个假的前台Service
            MqttFakeService.startForeground(this);
        }
        // The base call queues the intent for onHandleIntent; without it, no connection attempts
        // would run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
