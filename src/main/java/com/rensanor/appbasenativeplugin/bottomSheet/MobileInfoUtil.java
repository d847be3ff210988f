/*
 * Reads the device's IMEI identifiers through TelephonyManager and returns them in a map keyed
 * "ime" and, when more than one phone slot exists, also "ime2". From API 26 on it calls getImei,
 * and on earlier versions getDeviceId, with the same branch shape in both cases. When the
 * telephony service is missing or a SecurityException is thrown, it returns null instead of a map.
 */
package com.rensanor.appbasenativeplugin.bottomSheet;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobileInfoUtil {
    private static final String TAG = MobileInfoUtil.class.getSimpleName();
    public static Map getIMEICode(Context context) {
        Map map = new HashMap();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (telephonyManager != null) {
                try {
                    // Only slots 0 and 1 are read, so a device reporting three or more slots still
                    // yields just two entries.
                    if (telephonyManager.getPhoneCount() > 1) {
                        String ime = telephonyManager.getImei(0);
                        String ime2 = telephonyManager.getImei(1);
                        map.put("ime", ime);
                        map.put("ime2", ime2);
                        Log.d(TAG, "getIMEICode: " + map.toString());
                        return map;
                    } else {
                        map.put("ime", telephonyManager.getImei());
                        Log.d(TAG, "getIMEICode: " + map.toString());
                        return map;
                    }
                } catch (SecurityException e) {
                    // The exception is only printed, and control falls through to the null return
                    // below.
                    e.printStackTrace();
                }
            }

        } else {
            if (telephonyManager != null) {
                try {
                    if (telephonyManager.getPhoneCount() > 1) {
                        String ime = telephonyManager.getDeviceId(0);
                        String ime2 = telephonyManager.getDeviceId(1);
                        map.put("ime", ime);
                        map.put("ime2", ime2);
                        Log.d(TAG, "getIMEICode: " + map.toString());
                        return map;
                    } else {
                        map.put("ime", telephonyManager.getDeviceId());
                        Log.d(TAG, "getIMEICode: " + map.toString());
                        return map;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only without a TelephonyManager or after a SecurityException, so callers must
        // null-check rather than expect an empty map.
        return null;

    }

}
