/*
 * Launches the system phone-call and SMS screens for a phone number. Each method adds
 * FLAG_ACTIVITY_NEW_TASK, so a Context that is not an activity can start them.
 */
package com.quick.core.util.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DeviceUtil {
    /**
     * ACTION_CALL places the call at once, so startActivity throws SecurityException unless the
     * call permission has been granted.
     */
    public static void callPhone(Context context, String phoneNum) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendMsg(Context context, String phoneNum, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum));
        intent.putExtra("sms_body", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
