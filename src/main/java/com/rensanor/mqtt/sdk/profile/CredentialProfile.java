package com.rensanor.mqtt.sdk.profile;

/**
 * 应用凭证: the appId is the MQTT user name, and appId with appSecret give the PlatformSign password.
 */
public class CredentialProfile {
    private String appId;
    private String appSecret;

    public CredentialProfile(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * The secret is left out, so the profile can be logged.
     */
    @Override
    public String toString() {
        return "CredentialProfile{" +
                "appId='" + appId + '\'' +
                '}';
    }
}
