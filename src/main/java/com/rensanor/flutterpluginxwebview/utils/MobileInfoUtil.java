/*
 * Reads the device's modem identifiers through TelephonyManager and returns them in a map under
 * "ime" and, when the phone reports more than one slot, also "ime2". API 26 and later use getImei;
 * older releases use getDeviceId. Each found map is logged before it is returned. The method
 * returns null when the telephony service is unavailable or a SecurityException is thrown.
 */
package com.rensanor.flutterpluginxwebview.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobileInfoUtil {
    private static final String TAG = MobileInfoUtil.class.getSimpleName();

    public static Map getIMEICode(Context context) {
        Map imeis = new HashMap();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Android O (API 26) and later take the getImei branch; older releases fall to the
        // getDeviceId branch below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(tm != null) {
                try {
                    // With two or more slots, only slots 0 and 1 are read; a third slot would be
                    // ignored.
                    if (tm.getPhoneCount() > 1) {
                        String imei1 = tm.getImei(0);
                        String imei2 = tm.getImei(1);
                        imeis.put("ime", imei1);
                        imeis.put("ime2", imei2);
                        Log.d(TAG, "getIMEICode: " + imeis.toString());
                        return imeis;
                    } else {
                        String deviceId = tm.getImei();
                        imeis.put("ime", deviceId);
                        Log.d(TAG, "getIMEICode: " + imeis.toString());
                        return imeis;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else if(tm != null) {
            try {
                if (tm.getPhoneCount() > 1) {
                    // 获得两个imei
                    String deviceId1 = tm.getDeviceId(0);
                    String deviceId2 = tm.getDeviceId(1);
                    imeis.put("ime", deviceId1);
                    imeis.put("ime2", deviceId2);
                    Log.d(TAG, "getIMEICode: " + imeis.toString());
                    return imeis;
                } else {
                    // 获得单个imei
                    String deviceId = tm.getDeviceId();
                    imeis.put("ime", deviceId);
                    Log.d(TAG, "getIMEICode: " + imeis.toString());
                    return imeis;
                }
            } catch (SecurityException e) {
                // 如果没有READ_PHONE_STATE权限就会进入这
                e.printStackTrace();
            }
        }
        // Reached when the service is null or either branch threw SecurityException, so callers
        // must handle null rather than an empty map.
        return null;
    }
}
