/*
 * Forwards the tracking SDK's log calls to Android's Log at the same level, but only while
 * UserConfig.trackEnv is not RELEASE. One lazily created shared instance is given to the SDK at
 * init and is also called directly by the method handler.
 */
package com.oppo.flutter_plugin_nearx_tracking;

import android.util.Log;

import com.heytap.nearx.track.internal.common.TrackEnv;
import com.heytap.nearx.track.internal.utils.Logger;

public class LogHook implements Logger.ILogHook {
    private static LogHook logHook;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LogHook getInstance() {
        if (logHook == null) {
            logHook = new LogHook();
        }
        return logHook;
    }


    @Override
    public boolean d(String tag, String message, Throwable throwable, Object... args) {
        // The environment is read on every call, so printing follows whatever register last set;
        // only tag and message are printed, throwable and args are dropped, and true is returned
        // whether or not anything was logged.
        if (UserConfig.trackEnv != TrackEnv.RELEASE) {
            Log.d(tag, message);
        }
        return true;
    }

    @Override
    public boolean e(String tag, String message, Throwable throwable, Object... args) {
        if (UserConfig.trackEnv != TrackEnv.RELEASE) {
            Log.e(tag, message);
        }
        return true;
    }

    @Override
    public boolean i(String tag, String message, Throwable throwable, Object... args) {
        if (UserConfig.trackEnv != TrackEnv.RELEASE) {
            Log.i(tag, message);
        }
        return true;
    }

    @Override
    public boolean v(String tag, String message, Throwable throwable, Object... args) {
        if (UserConfig.trackEnv != TrackEnv.RELEASE) {
            Log.v(tag, message);
        }
        return true;
    }

    @Override
    public boolean w(String tag, String message, Throwable throwable, Object... args) {
        if (UserConfig.trackEnv != TrackEnv.RELEASE) {
            Log.w(tag, message);
        }
        return true;
    }

}
