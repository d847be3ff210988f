package com.quick.jsbridge.utils;

import java.util.Locale;

public class TimeUtil {
    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String millisToTime(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
