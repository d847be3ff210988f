/*
 * Filters each call by a minimum level, offers the passing line to an optional hook, and writes to
 * logcat only when there is no hook or the hook does not return true. The default level LEVEL_NONE
 * turns all output off until logLevel is changed.
 */
package com.heytap.nearx.track.internal.utils

import android.util.Log

/**
 * The SDK's log: lines at or above logLevel go to the hook, and to logcat when the hook does not
 * take them.
 */
class Logger(var logLevel: LogLevel = LogLevel.LEVEL_NONE) {

    /** Returns true when it has handled the line. */
    interface ILogHook {
        fun d(tag: String, message: String, throwable: Throwable?, vararg args: Any?): Boolean
        fun e(tag: String, message: String, throwable: Throwable?, vararg args: Any?): Boolean
        fun i(tag: String, message: String, throwable: Throwable?, vararg args: Any?): Boolean
        fun v(tag: String, message: String, throwable: Throwable?, vararg args: Any?): Boolean
        fun w(tag: String, message: String, throwable: Throwable?, vararg args: Any?): Boolean
    }

    /**
     * Only one hook is kept: setLogHook replaces any earlier hook and takes a non-null one, so
     * once set it stays.
     */
    private var logHook: ILogHook? = null

    fun setLogHook(hook: ILogHook) {
        logHook = hook
    }

    fun v(tag: String, message: String, throwable: Throwable? = null, vararg args: Any?) {
        // With no hook the ?. call yields null, which is not true, so the line goes to Log.v; args
        // reach only the hook, never logcat.
        if (enabled(LogLevel.LEVEL_VERBOSE) && logHook?.v(tag, message, throwable, *args) != true) Log.v(tag, message, throwable)
    }

    fun d(tag: String, message: String, throwable: Throwable? = null, vararg args: Any?) {
        if (enabled(LogLevel.LEVEL_DEBUG) && logHook?.d(tag, message, throwable, *args) != true) Log.d(tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null, vararg args: Any?) {
        if (enabled(LogLevel.LEVEL_INFO) && logHook?.i(tag, message, throwable, *args) != true) Log.i(tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null, vararg args: Any?) {
        if (enabled(LogLevel.LEVEL_WARNING) && logHook?.w(tag, message, throwable, *args) != true) Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null, vararg args: Any?) {
        if (enabled(LogLevel.LEVEL_ERROR) && logHook?.e(tag, message, throwable, *args) != true) Log.e(tag, message, throwable)
    }

    /**
     * Levels compare by enum order. With logLevel LEVEL_INFO, i, w and e pass while v and d do
     * not.
     */
    private fun enabled(level: LogLevel) = logLevel != LogLevel.LEVEL_NONE && level >= logLevel
}
