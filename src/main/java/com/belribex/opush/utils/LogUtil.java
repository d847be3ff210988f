/*
 * A static wrapper over android.util.Log with one switch shared across the process; the
 * one-argument overloads log under the tag "opush".
 */
package com.belribex.opush.utils;

import android.util.Log;

/** The plug-in's log: errors always, the rest only in debug mode (the "debug" argument of initialize). */
public class LogUtil {
    private static final String TAG = "opush";
    /**
     * Starts false, so nothing below error level is logged until setDebugs(true) runs.
     */
    private static boolean debug;

    public static void setDebugs(boolean debugs) {
        debug = debugs;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" instead of passing null to
            // Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
