/*
 * Holds one process-wide MqttClient shared by all PushProxy instances, so a connect with the same
 * client id can adopt a live connection instead of opening a second one. checkCurrentClient tells
 * whether that reuse is possible, and setCurrentClient swaps in a new client after shutting the
 * old one down.
 */
package com.rensanor.mqtt.sdk;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.logging.Logger;
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory;

public class ClientProxy {

	private static final String CLASS_NAME = ClientProxy.class.getName();
	private static final Logger log = LoggerFactory.getLogger(LoggerFactory.MQTT_CLIENT_MSG_CAT, CLASS_NAME);
	
	public static MqttClient currentClient = null;

	/**
	 * Reuse needs all three: a stored client, still connected, with exactly the same id.
	 */
	public static Boolean checkCurrentClient(String clientId) {
		if (currentClient != null && currentClient.isConnected() && currentClient.getClientId().equals(clientId)) {
			return true;
		}
		return false;
	}

	/**
	 * The old client is disconnected if connected, then closed; if that fails, it is only logged
	 * and the replacement still happens.
	 */
	public static void setCurrentClient(MqttClient client) {
		if (currentClient != null) {
			try {
				if (currentClient.isConnected()) {
					currentClient.disconnect();
				}
				currentClient.close();
			} catch (MqttException e) {
				log.warning(CLASS_NAME, "[断开连接失败]", e.getMessage());
			}
		}

		currentClient = client;
	}
}
