package com.quick.jsbridge.bean;

import java.io.Serializable;

/**
 * What the H5 container opens: the page url, the app it belongs to, its title and nav bar style.
 */
public class QuickBean implements Serializable {
    public String pageUrl;
    public String appId;
    public String appTitle;
    public int pageStyle = 1;
    public boolean floatSettingOpen = false;

    public QuickBean(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setFloatSettingOpen(boolean floatSettingOpen) {
        this.floatSettingOpen = floatSettingOpen;
    }
}
