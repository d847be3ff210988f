/*
 * Posts a system notification for each pushed message, picking the title and text whose language
 * equals MqttsdkpluginPlugin.language. init must run first, because notify uses the context it
 * stores and, from Android O, the channel it creates. setSmallIcon supplies the icon id. Each
 * notification takes a new number from nextId, used both as its notification id and as the request
 * code of its tap broadcast.
 */
package com.rensanor.mqtt.entity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rensanor.mqttsdkplugin.MqttsdkpluginPlugin;

/**
 * 消息到达提示: posts one system notification per pushed message, in the plugin's language; a tap
 * broadcasts the intent handed to notify.
 */
public enum Notifications {
    /**
     * The single constant makes this a process-wide singleton, whose fields are shared by all
     * callers.
     */
    I;

    private static final String CHANNEL_ID = "mqtt_push";

    private Context context;
    private int smallIcon;
    private int nextId = 1;

    public void init(Context context) {
        // The application context is kept so that no activity is held for the life of the process.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT);
            manager().createNotificationChannel(channel);
        }
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void notify(NotificationDO ndo, Intent clickIntent) {
        String title = null;
        String content = null;
        // If several details match the language, the last one wins. If none matches, the title and
        // text stay null and the notification is still posted.
        for (NotificationDO.MessageDetail detail : ndo.getMessageDetailList()) {
            if (MqttsdkpluginPlugin.language != null && MqttsdkpluginPlugin.language.equals(detail.getLanguage())) {
                title = detail.getTitle();
                content = detail.getContent();
            }
        }
        // A distinct request code keeps each PendingIntent separate, so FLAG_UPDATE_CURRENT does
        // not overwrite another notification's intent. The counter restarts at 1 with the process.
        int id = nextId++;
        PendingIntent tap = PendingIntent.getBroadcast(context, id, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager().notify(id, builder.build());
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
