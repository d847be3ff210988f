/*
 * Holds one applet's data: its ids, display fields, url, address and quick-row flag. The
 * two-argument constructor sets only url and inQuick, so the getters for appId, icon, name,
 * description, address and originalAppId return null for such an entity. Only url, inQuick and
 * address have setters.
 */
package com.jalleria.entity;

/**
 * The applet being shown: what Dart's launchApplet names. inQuick is 1 when it is in the quick
 * row, 0 when it is not and -1 when the row does not apply (an http page).
 */
public class AppletEntity {
    private String appId;
    private String icon;
    private String name;
    private String description;
    private String url;
    private int inQuick;
    private String address;
    private String originalAppId;

    public AppletEntity(String url, int inQuick) {
        this.url = url;
        this.inQuick = inQuick;
    }

    public AppletEntity(String appId, String icon, String name, String description, String url,
                        Integer inQuick, String address, String originalAppId) {
        this.appId = appId;
        this.icon = icon;
        this.name = name;
        this.description = description;
        this.url = url;
        // Unboxing the Integer throws NullPointerException when inQuick is null.
        this.inQuick = inQuick;
        this.address = address;
        this.originalAppId = originalAppId;
    }

    public String getAppId() {
        return appId;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getInQuick() {
        return inQuick;
    }

    public void setInQuick(int inQuick) {
        this.inQuick = inQuick;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOriginalAppId() {
        return originalAppId;
    }
}
