/*
 * Forwards each log line to the SDK logger at the matching level.
 */
package com.heytap.nearx.track.internal.cloudctrl

import com.heytap.common.ILogHook
import com.heytap.common.LogLevel
import com.heytap.nearx.track.internal.extension.logger

/**
 * Sends the cloud-config library's log lines to the SDK's logger.
 */
internal class CloudConfigLogHook : ILogHook {
    override fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?): Boolean {
        when (level) {
            LogLevel.LEVEL_ERROR -> logger.e(tag, message, throwable)
            LogLevel.LEVEL_WARNING -> logger.w(tag, message, throwable)
            else -> logger.d(tag, message, throwable)
        }
        // Answers true for every level.
        return true
    }
}
