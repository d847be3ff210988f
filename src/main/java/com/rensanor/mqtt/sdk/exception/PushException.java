/*
 * Carries SDK errors as a Paho MqttException, built either from a reason code and a message kept
 * as the cause, or by wrapping another MqttException.
 */
package com.rensanor.mqtt.sdk.exception;

import org.eclipse.paho.client.mqttv3.MqttException;

public class PushException extends MqttException {
    public PushException(Integer responseCode, String message) {
        super(responseCode,new Throwable(message));
    }

    public PushException(MqttException exception) {
        super(exception);
    }
}
