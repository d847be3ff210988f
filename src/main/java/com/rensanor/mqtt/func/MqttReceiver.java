/*
 * Turns push-related broadcasts into MethodChannel calls for the Flutter side. onReceive
 * dispatches on the intent action. A received message payload is decoded into a NotificationDO,
 * reduced to a map of title, content, icon, messageId, openType and url, sent as
 * "onReceiveNotification", and then shown as a system notification. Connection-lost and
 * delivery-complete broadcasts are forwarded with their single string extra. The notification
 * carries an intent aimed back at this receiver, so a tap returns here as
 * "com.mqtt.NOTIFICATION_OPENED" and its url is forwarded as "notificationOpen".
 */
package com.rensanor.mqtt.func;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rensanor.mqtt.entity.NotificationDO;
import com.rensanor.mqtt.entity.Notifications;
import com.rensanor.mqtt.sdk.PushCallback;
import com.rensanor.mqttsdkplugin.MqttsdkpluginPlugin;

import io.flutter.plugin.common.MethodChannel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges the "com.mqtt.*" broadcasts from PushCallback, and the tap intent built in
 * showNotification, to Flutter over a MethodChannel.
 */
public class MqttReceiver extends BroadcastReceiver {

    public static final String TAG = MqttReceiver.class.getSimpleName();

    private MethodChannel channel;

    public MqttReceiver() {
        super();
    }
    /**
     * The channel may be null here; invokeChannel then takes the plugin's static channel on first
     * use and keeps it.
     */
    public MqttReceiver(MethodChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "action ==> " + intent.getAction());
        // A fresh map is built for each broadcast; an action not matched below leaves it unused
        // and nothing is sent to Flutter.
        Map data = new HashMap();
        if("com.mqtt.MESSAGE_RECEIVED".equals(intent.getAction())){
            // 接收消息
            byte[] payload = intent.getByteArrayExtra(PushCallback.EXTRA_PUSH_MESSAGE);
            String jsonStr = null;
            // The payload is URL-decoded after the UTF-8 conversion; if decoding throws, jsonStr
            // keeps the undecoded text, which fromJson then tries to parse as is.
            try {
                jsonStr = new String(payload,"UTF-8");
                jsonStr = URLDecoder.decode(jsonStr,"UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // fromJson gives null on malformed JSON, and the message is then dropped with only the
            // stack trace printed.
            NotificationDO ndo = fromJson(jsonStr);
            if (ndo != null){
                try{
                    List<NotificationDO.MessageDetail> messageDetailList = ndo.getMessageDetailList();
                    // A null or empty list reaches the else branch and is neither forwarded nor shown.
                    if (messageDetailList!=null && messageDetailList.size()>0){
                        // 消息详情
                        for (NotificationDO.MessageDetail detail:messageDetailList){
                            // When several details match the current language, the last one's
                            // title and content win; when none matches, the map has no title or
                            // content keys but is still sent and shown.
                            if (detail.getLanguage().equals(MqttsdkpluginPlugin.language)){
                                Log.d(TAG,"language = "+MqttsdkpluginPlugin.language);
                                data.put("title",detail.getTitle());
                                data.put("content",detail.getContent());
                            }
                        }
                        data.put("icon",ndo.getIcon());
                        data.put("messageId",ndo.getMessageId());
                        data.put("openType",ndo.getOpenType());
                        data.put("url",ndo.getUrl());
                        // Flutter is called before the notification is posted, so an exception
                        // while invoking the channel skips the notification through the catch
                        // below.
                        invokeChannel("onReceiveNotification",data);
                        showNotification(context,ndo);
                    }else{
                        Log.d(TAG,"消息异常,列表为空");
                    }
                }catch (Exception e){
                    Log.d(TAG,"消息异常:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        }else if ("com.mqtt.CONNECTION_LOST".equals(intent.getAction())){
            // 掉线
            data.put("lost",intent.getStringExtra(PushCallback.EXTRA_CONNECT_LOST));
            invokeChannel("onConnectionLost",data);
        }else if("com.mqtt.DELIVERY_COMPLETE".equals(intent.getAction())){
            // 传递完成
            data.put("diliveryComplete",intent.getStringExtra(PushCallback.EXTRA_DELIVERY_COMPLETE));
            invokeChannel("onDeliveryComplete",data);
        }else if("com.mqtt.NOTIFICATION_OPENED".equals(intent.getAction())){
            // The url extra is absent when the notification had no url, so Flutter then receives a
            // null url.
            String url = intent.getStringExtra("url");
            Log.d("MqttReceiver","receive url = "+url);
            data.put("url",url);
            invokeChannel("notificationOpen",data);
        }
    }

    /**
     * Once a channel is stored it is reused for later calls on this receiver instance, even if the
     * plugin's static channel changes. Replies from Flutter are only logged and nothing is
     * retried.
     */
    private void invokeChannel(String method,Map data){
        if (this.channel == null){
            this.channel = MqttsdkpluginPlugin.channel;
        }
        this.channel.invokeMethod(method,data, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                Log.d(TAG,"回调成功");
            }
            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Log.d(TAG,"错误");
            }
            @Override
            public void notImplemented() {
                Log.d(TAG,"接口未实现");
            }
        });
    }

    private void showNotification(Context context , NotificationDO ndo){
        if (ndo != null){
            // The intent handed to Notifications names this receiver class and carries the opened
            // action, which matches the last branch of onReceive.
            Intent openIntent = new Intent(context, MqttReceiver.class);
            openIntent.setAction("com.mqtt.NOTIFICATION_OPENED");
            Log.d(TAG,"url = "+ndo.getUrl());
            if (ndo.getUrl()!=null){
                openIntent.putExtra("url",ndo.getUrl());
            }
            Notifications.I.notify(ndo,openIntent);
        }
    }

    /**
     * A new Gson is created per call; a JsonSyntaxException yields null, which onReceive treats as
     * nothing to forward or show.
     */
    private NotificationDO fromJson(String json){
        Gson gson = new Gson();
        NotificationDO ndo = null;
        try {
            ndo = gson.fromJson(json ,NotificationDO.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return ndo;
    }
}
