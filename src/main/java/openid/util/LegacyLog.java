/*
 * Writes debug messages tagged IDHelper, only after enabled is set true.
 */
package openid.util;

import android.util.Log;

public class LegacyLog {
    public static boolean enabled;

    public static void debug(String message) {
        if (enabled) {
            Log.d("IDHelper", message);
        }
    }
}
