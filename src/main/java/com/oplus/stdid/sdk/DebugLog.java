/*
 * Writes debug lines under the StdIDHelper tag, but only while enabled is true.
 */
package com.oplus.stdid.sdk;

import android.util.Log;

public class DebugLog {
    public static boolean enabled;

    public static void debug(String message) {
        if (enabled) {
            Log.d("StdIDHelper", message);
        }
    }
}
