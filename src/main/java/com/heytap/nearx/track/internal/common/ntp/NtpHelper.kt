package com.heytap.nearx.track.internal.common.ntp

/**
 * Event time source; answers with the device clock.
 */
object NtpHelper {
    fun getTimeAsync(callback: (Long) -> Unit) {
        callback(System.currentTimeMillis())
    }
}
