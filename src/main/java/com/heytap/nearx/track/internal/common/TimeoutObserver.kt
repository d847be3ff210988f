/*
 * Delivers exactly one result to call(), either the value given to sendData or defaultData when
 * the timeout (3000 ms by default) passes on the main handler, whichever comes first. Construction
 * schedules the timeout.
 */
package com.heytap.nearx.track.internal.common

import com.heytap.nearx.track.internal.extension.execute
import com.heytap.nearx.track.internal.extension.mainHandler

import java.util.concurrent.atomic.AtomicBoolean

/**
 * @Description: 超时观察者
 *
 */
abstract class TimeoutObserver<T>(
    val defaultData: T? = null,
    timeout: Long = 3 * 1000L,
    private val isUiThread: Boolean = false
) : Runnable {

    private val hasCallback = AtomicBoolean(false)

    init {
        mainHandler.postDelayed(this, timeout)
    }

    abstract fun call(t: T?)

    fun sendData(t: T?) {
        // Only the first caller wins, so a later sendData or a late timeout does nothing.
        if (hasCallback.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(this)
            execute(isUiThread = isUiThread) {
                call(t)
            }
        }
    }

    override fun run() {
        sendData(defaultData)
    }
}
