package com.quick.jsbridge.eventbus;

import android.content.Intent;

/**
 * An activity result the plug-in did not handle itself.
 */
public class ActResultEvent {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
