package com.rensanor.mqtt.entity;

/**
 * App part of the registerNotification arguments: the credentials, the account, the broker URI
 * and the language that notifications are shown in.
 */
public class MqttAppInfo {
    private String appId;
    private String appSecret;
    private String accountId;
    private String broker;
    private String language;

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBroker() {
        return broker;
    }

    public String getLanguage() {
        return language;
    }
}
