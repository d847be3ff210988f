/*
 * Holds MQTT topic name patterns for String.format, two fixed topic names, and one map of
 * MqttClient instances for the whole process. For example, String.format(TERMINAL_TOPIC_RULE,
 * "a1", "t9") gives "APP/a1/TERMINAL/t9".
 */
package com.rensanor.mqtt.sdk.constant;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;

public class TopicNameConstant {
    private TopicNameConstant() {
    }

    /**
     * 应用主题规则
     */
    public static final String APP_TOPIC_RULE = "APP/%s";
    /**
     * 終端主題規則
     */
    public static final String TERMINAL_TOPIC_RULE = "APP/%s/TERMINAL/%s";
    /**
     * 分組訂閱規則
     */
    public static final String GROUP_TOPIC_RULE = "APP/%s/GROUP/%s";
    /**
     * 賬戶訂閱消息規則
     */
    public static final String ACCOUNT_TOPIC_RULE = "APP/%s/ACCOUNT/%s";

    /**
     * 中台推送消息的ACK
     */
    public static final String ACK_TOPIC_NAME = "YEZI/ACK_PUSH";

    /**
     * 推送消息到终端的消息
     */
    public static final String TERMINAL_PUSH_TOPIC_NAME = "YEZI/TERMINAL_PUSH";


    /**
     * Static and mutable, so every caller shares and changes the same map.
     */
    public static Map<String, MqttClient> mqttClientMap = new HashMap<>();

}
