/*
 * Connects a terminal to the push broker and publishes and subscribes on its behalf. Every connect
 * overload ends in the four-argument one. It either adopts ClientProxy's live client when the
 * client id matches or opens a new one, wires the PushCallback, subscribes to the app, account and
 * terminal topics, and announces the terminal profile on "YEZI/TERMINAL_PUSH". A newly opened
 * client is then registered with ClientProxy. subscribe, publish and disconnect act on the client
 * stored by connect and fail while none is stored.
 */
package com.rensanor.mqtt.sdk;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.rensanor.mqtt.sdk.auth.PlatformSign;
import com.rensanor.mqtt.sdk.exception.PushException;
import com.rensanor.mqtt.sdk.profile.CredentialProfile;
import com.rensanor.mqtt.sdk.profile.MqttClientProfile;
import com.rensanor.mqtt.sdk.profile.TerminalProfile;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class PushProxy {

	/**
	 * Separator placed between the parts of the generated client id.
	 */
	private static final String SPLIT_CHAR = "#yz#";

	private static final String CLASS_NAME = PushProxy.class.getName();

	private static final Logger log = LoggerFactory.getLogger(LoggerFactory.MQTT_CLIENT_MSG_CAT, CLASS_NAME);

	private MqttClient client;
	private TerminalProfile terminalProfile;
	private CredentialProfile credentialProfile;
	private MqttClientProfile mqttClientProfile;
	private Context context;

	public PushProxy(CredentialProfile credentialProfile, TerminalProfile terminalProfile, Context context) {
		this.credentialProfile = credentialProfile;
		this.terminalProfile = terminalProfile;
		this.mqttClientProfile = new MqttClientProfile();
		this.context = context;
	}

	public void connect(String serverUri) throws PushException {//服务器连接
		// The password is whatever PlatformSign.access returns for the app id and secret. For app
		// "a", account "1", type "2", number "3" and brand "b", the client id is
		// "a#yz#1#yz#2#yz#3#yz#b".
		String platformSign = PlatformSign.access(credentialProfile.getAppId(), credentialProfile.getAppSecret());
		String clientId = credentialProfile.getAppId() + SPLIT_CHAR + terminalProfile.getAccountId() + SPLIT_CHAR
				+ terminalProfile.getTerminalType() + SPLIT_CHAR + terminalProfile.getTerminalNumber() + SPLIT_CHAR
				+ terminalProfile.getTerminalBrand();
		connect(serverUri, clientId, platformSign, new PushCallback(context));
	}

	/**
	 * The given id and password are used as they are, with a fresh PushCallback.
	 */
	public void connect(String serverUri, String clientId, String password) throws PushException {
		connect(serverUri, clientId, password, new PushCallback(context));
	}

	/**
	 * Builds the same id and password as connect(String) but keeps the caller's callback.
	 */
	public void connect(String serverUri, PushCallback callback) throws PushException {//服务器连接
		String platformSign = PlatformSign.access(credentialProfile.getAppId(), credentialProfile.getAppSecret());
		String clientId = credentialProfile.getAppId() + SPLIT_CHAR + terminalProfile.getAccountId() + SPLIT_CHAR
				+ terminalProfile.getTerminalType() + SPLIT_CHAR + terminalProfile.getTerminalNumber() + SPLIT_CHAR
				+ terminalProfile.getTerminalBrand();
		connect(serverUri, clientId, platformSign, callback);
	}

	public void connect(String serverUri, String clientId, String password, PushCallback callback) throws PushException {

		// On the reuse path no new subscriptions are made; only the callback is swapped and the
		// profile re-announced.
		if (ClientProxy.checkCurrentClient(clientId)) {
			// reuse the already connected client with the same id
			client = ClientProxy.currentClient;
			client.setCallback(callback);
			callback.setPushProxy(client, this, terminalProfile);

			publish("YEZI/TERMINAL_PUSH", JSONObject.toJSONString(terminalProfile));
		} else {
			try {
				log.setResourceName(clientId);
				// MemoryPersistence keeps in-flight message state in memory only.
				client = new MqttClient(serverUri, clientId, new MemoryPersistence());
			} catch (MqttException e) {
				log.warning(CLASS_NAME, "[connect]", e.getMessage());
				throw new PushException(e);
			}
			MqttConnectOptions connOpts = new MqttConnectOptions();
			// The connection timeout is taken from the keep-alive interval, so both use the same
			// number of seconds.
			connOpts.setConnectionTimeout(mqttClientProfile.getKeepAliveInterval());
			connOpts.setKeepAliveInterval(mqttClientProfile.getKeepAliveInterval());
			connOpts.setCleanSession(mqttClientProfile.getCleanSession());
			// Connect to Broker
			connOpts.setUserName(credentialProfile.getAppId());
			connOpts.setPassword(password.toCharArray());
			connOpts.setAutomaticReconnect(mqttClientProfile.getAutomaticReconnect());
			try {
				client.connect(connOpts);
				// The callback and proxy are wired before subscribing, so messages arriving on the
				// new subscriptions are not dropped by PushCallback's null-proxy check.
				client.setCallback(callback);

				callback.setPushProxy(client, this, terminalProfile);
				// For appId "a", account "1" and number "3" this gives "APP/a", "APP/a/ACCOUNT/1"
				// and "APP/a/TERMINAL/3".
				String all = String.format("APP/%s", credentialProfile.getAppId());
				String custom = String.format("APP/%s/ACCOUNT/%s", credentialProfile.getAppId(),terminalProfile.getAccountId());
				String terminal = String.format("APP/%s/TERMINAL/%s", credentialProfile.getAppId(), terminalProfile.getTerminalNumber());

				// This array form uses Paho's default qos rather than the profile qos that the
				// subscribe methods below apply.
				client.subscribe(new String[] { all, custom, terminal });

				publish("YEZI/TERMINAL_PUSH", JSONObject.toJSONString(terminalProfile));

				// The client is registered only after subscribe and the announcement succeed. On
				// failure a PushException propagates and ClientProxy keeps its old client, while
				// the newly connected client stays in this proxy's field.
				ClientProxy.setCurrentClient(client);
			} catch (MqttException e) {
				log.warning(CLASS_NAME, "[connect]", e.getMessage());
				throw new PushException(e);
			}
		}
	}

	public void subscribe(String topic) throws PushException {
		if (client == null) {
			// Code 99 marks use before connect.
			throw new PushException(99, "client is invalid, connect first.");
		}
		try {
			client.subscribe(topic, this.mqttClientProfile.getQos());
		} catch (MqttException e) {
			log.warning(CLASS_NAME, "[subscribe]", e.getMessage());
			throw new PushException(e);
		}
	}

	public void subscribe(String[] topic) throws PushException {
		if (client == null) {
			throw new PushException(99, "client is invalid, connect first.");
		}
		try {
			// one qos entry per topic
			int[] qos = new int[topic.length];
			Arrays.fill(qos, this.mqttClientProfile.getQos());
			client.subscribe(topic, qos);
		} catch (MqttException e) {
			log.warning(CLASS_NAME, "[subscribe]", e.getMessage());
			throw new PushException(e);
		}
	}

	public void disconnect() throws PushException {
		try {
			// A failed disconnect keeps the client field. ClientProxy still holds the client after
			// either outcome, but checkCurrentClient ignores it once it is disconnected, so the
			// next connect with the same id builds a new client and closes this one.
			client.disconnect();
		} catch (MqttException e) {
			log.warning(CLASS_NAME, "[disconnect]", "connect lost");
			throw new PushException(e);
		}
		client = null;
	}

	public void publish(String topic, String content) throws PushException {

		if (client == null) {
			// Unlike the other guards this throws an unchecked exception, so a caller that catches
			// only PushException, as messageArrived does, does not catch it.
			throw new RuntimeException("client is invalid, connect first.");
		}
		log.fine(CLASS_NAME, "[publish]", content);

		// The content bytes use the platform default charset.
		MqttMessage message = new MqttMessage(content.getBytes());

		message.setQos(this.mqttClientProfile.getQos());
		try {
			client.publish(topic, message);
		} catch (MqttException e) {
			log.warning(CLASS_NAME, "[publish]", e.getMessage());
			throw new PushException(e);
		}
	}

	public Boolean isConnected() {
		// No client yet, or a client cleared by disconnect(), counts as not connected.
		if (this.client == null) {
			return false;
		}
		return this.client.isConnected();
	}
}
