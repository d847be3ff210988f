/*
 * Groups an app part and a device part into one registration object, with a getter and a setter
 * for each part; toString nests the toString output of both parts.
 */
package com.rensanor.mqtt.entity;

public class MqttRegisterInfo {
    private MqttAppInfo appInfo;
    private MqttDeviceInfo deviceInfo;

    public MqttAppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(MqttAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public MqttDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(MqttDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public String toString() {
        // A part that was never set prints as null here.
        return "MqttRegisterInfo{" +
                "appInfo=" + appInfo +
                ", deviceInfo=" + deviceInfo +
                '}';
    }
}
