// Stand-in for the cloud-config SDK's observable (not served by any registry): subscribeOnce
// delivers the config's current value once; subscribe delivers it (unless it waits for a fetch)
// and then every update. Deliveries run on the scheduler given to subscribeOn, else on the
// caller's thread.
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Observable<T> internal constructor(
    private val current: () -> T,
    private val onUpdate: ((() -> Unit) -> Unit),
    private val waitForFetch: () -> Boolean
) {
    private var scheduler: Scheduler? = null

    fun subscribeOn(scheduler: Scheduler): Observable<T> = apply { this.scheduler = scheduler }

    fun subscribeOnce(action: (T) -> Unit) {
        dispatch { action(current()) }
    }

    fun subscribe(action: (T) -> Unit) {
        onUpdate { dispatch { action(current()) } }
        if (!waitForFetch()) dispatch { action(current()) }
    }

    private fun dispatch(block: () -> Unit) {
        scheduler?.executor?.execute(block) ?: block()
    }

    companion object {
        fun <T> create(current: () -> T, onUpdate: (() -> Unit) -> Unit, waitForFetch: () -> Boolean = { false }) =
            Observable(current, onUpdate, waitForFetch)
    }
}

class Scheduler private constructor(internal val executor: Executor) {
    companion object {
        private val IO = Scheduler(Executors.newSingleThreadExecutor { Thread(it, "cloudconfig-io").apply { isDaemon = true } })

        fun io(): Scheduler = IO
    }
}
