package com.quick.jsbridge.eventbus;

/**
 * A permission result the plug-in did not handle itself.
 */
public class PermissionEvent {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public PermissionEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
