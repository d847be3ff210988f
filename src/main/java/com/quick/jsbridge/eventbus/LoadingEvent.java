/*
 * An immutable event that pairs an applet id with whether its files are ready; isResult is true
 * when they are.
 */
package com.quick.jsbridge.eventbus;

/**
 * Dart's downloadNotify: whether the applet's files are ready.
 */
public class LoadingEvent {
    private final String appId;
    private final boolean result;

    public LoadingEvent(String appId, boolean result) {
        this.appId = appId;
        this.result = result;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isResult() {
        return result;
    }
}
