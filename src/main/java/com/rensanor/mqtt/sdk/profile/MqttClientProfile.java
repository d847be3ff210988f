package com.rensanor.mqtt.sdk.profile;

/**
 * MQTT连接参数: keep-alive (also the connection timeout, in seconds), session, reconnect and QoS.
 */
public class MqttClientProfile {
    private int keepAliveInterval = 60;
    private boolean cleanSession = true;
    private boolean automaticReconnect = true;
    private int qos = 1;

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public boolean getCleanSession() {
        return cleanSession;
    }

    public boolean getAutomaticReconnect() {
        return automaticReconnect;
    }

    public int getQos() {
        return qos;
    }
}
