/*
 * Receives Paho client events and rebroadcasts each one as an app-internal intent with category
 * "com.rensanor.mqttsdkplugin", where MqttReceiver picks it up. setPushProxy must run before
 * messages are handled: messageArrived drops everything while no proxy is set. Otherwise it
 * broadcasts the raw payload and publishes an ack with messageId, accountId and terminal number to
 * "YEZI/ACK_PUSH". A lost connection is broadcast first and then followed by a manual reconnect on
 * the stored client.
 */
package com.rensanor.mqtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.rensanor.mqtt.sdk.exception.PushException;
import com.rensanor.mqtt.sdk.profile.TerminalProfile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;

public class PushCallback implements MqttCallback {

	/**
	 * Extra keys shared with MqttReceiver, which reads them through these constants.
	 */
	public static final String EXTRA_CONNECT_LOST = "connecct_lost";
	public static final String EXTRA_DELIVERY_COMPLETE = "delivery_complete";
	public static final String EXTRA_PUSH_MESSAGE = "push_message";
	public static final String EXTRA_PUSH_MESSAGE_ID = "push_message_id";

	private static final String CLASS_NAME = PushCallback.class.getName();

	private static final Logger log = LoggerFactory.getLogger(LoggerFactory.MQTT_CLIENT_MSG_CAT,CLASS_NAME);

	/**
	 * The proxy, client and profile are set together by setPushProxy and stay null until then.
	 */
	private PushProxy proxy = null;
	private MqttClient client = null;
	private TerminalProfile terminalProfile = null;
	private Context context;

	public PushCallback(Context context) {
		this.context = context;
	}

	public void setPushProxy(MqttClient client, PushProxy proxy, TerminalProfile terminalProfile) {
		this.client = client;
		this.proxy = proxy;
		this.terminalProfile = terminalProfile;
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {

		Log.d(CLASS_NAME, "[messageArrived]" + "Message(" + topic + ":" + message.getQos() + ":" + new String(message.getPayload()) + ") received");

		if (proxy == null) {
			return;
		}
		broadcastMessage(topic, message);

		Map map = null;
		try {
			// The ack parses the payload separately from MqttReceiver, using the same URL-decode
			// step; here the bytes become text with the platform default charset.
			String json = URLDecoder.decode(new String(message.getPayload()), "UTF-8");
			map = JSONObject.parseObject(json, Map.class);
		} catch (UnsupportedEncodingException | RuntimeException e) {
			e.printStackTrace();
		}

		// acknowledge the received message; a payload that is not a JSON object gets an ack without messageId
		Map<String, Object> ack = new HashMap<>(3);
		ack.put("messageId", map == null ? null : map.get("messageId"));
		ack.put("accountId", terminalProfile.getAccountId());
		ack.put("terminalNumber", terminalProfile.getTerminalNumber());
		try {

			proxy.publish("YEZI/ACK_PUSH", JSONObject.toJSONString(ack));
		} catch (PushException e) {
			Log.d(CLASS_NAME, "[messageArrived]" + e.getMessage());
		}

	}

	private void broadcastMessage(String topic, MqttMessage message) {

		Log.d(CLASS_NAME, "[messageArrived]" + "Message(" + topic + ":" + message.getQos() + ":" + new String(message.getPayload()) + ") received");

		// setPackage keeps the broadcast inside this app; the payload goes as raw bytes and the
		// receiver decodes it.
		Intent messageReceived = new Intent("com.mqtt.MESSAGE_RECEIVED").addCategory("com.rensanor.mqttsdkplugin")
				.setPackage(context.getPackageName())
				.putExtra(EXTRA_PUSH_MESSAGE, message.getPayload());
		context.sendBroadcast(messageReceived);

	}

	@Override
	public void connectionLost(Throwable cause) {
		try {
			Log.d(CLASS_NAME, "[connectionLost]Connection lost, retrying.");

			Intent connectionLost = new Intent("com.mqtt.CONNECTION_LOST").addCategory("com.rensanor.mqttsdkplugin")
					.setPackage(context.getPackageName())
					.putExtra(EXTRA_CONNECT_LOST, "掉线了，准备重连");
			context.sendBroadcast(connectionLost);

			// The broadcast is sent before reconnecting, so Flutter hears of the loss even when
			// the reconnect fails; a failed reconnect is logged at fine level only.
			client.reconnect();
		} catch (MqttException e) {
			log.fine(CLASS_NAME, "[connectionLost]", e.getMessage());
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

		Log.d(CLASS_NAME, "[deliveryComplete]" + "Complete:" + token.isComplete());

		Intent deliveryComplete = new Intent("com.mqtt.DELIVERY_COMPLETE").addCategory("com.rensanor.mqttsdkplugin")
				.setPackage(context.getPackageName())
				.putExtra(EXTRA_DELIVERY_COMPLETE, "delivery complete");
		// Sent for every completed publish on the client, including the acks published from
		// messageArrived.
		context.sendBroadcast(deliveryComplete);
	}
}
