/*
 * Service that a caller uses to enter the foreground: the static helper starts this service, then
 * puts the caller in the foreground with NOTIFICATION_ID and an empty Notification. When started,
 * this service goes to the foreground under the same id, stops itself, and removes its
 * notification in onDestroy.
 */
package com.rensanor.mqtt.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 用于将调用方提升为前台Service的假Service
 */
public class MqttFakeService extends Service {

    public static final int NOTIFICATION_ID = 1001;

    public static void startForeground(Service service) {
        service.startService(new Intent(service, MqttFakeService.class));
        service.startForeground(NOTIFICATION_ID, new Notification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(NOTIFICATION_ID, new Notification());

        // 进入前台后立即停止自身
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // 在onDestroy方法中于前台取消通知
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
