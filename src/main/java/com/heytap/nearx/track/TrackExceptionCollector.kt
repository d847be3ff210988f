/*
 * Keeps one collector per module id and lets each put an interceptor at the head of the default
 * uncaught-exception handler chain. setExceptionProcess removes the module's current interceptor,
 * then installs a new one that remembers whatever handler was the default at that moment. When a
 * thread dies, the interceptor records the exception only if it is still the collector's current
 * interceptor and its process accepts it, then passes it on. recordException gives the entity to
 * ExceptionAdapter.adapter, or drops it when no adapter is set.
 */
package com.heytap.nearx.track

import android.content.Context
import com.heytap.nearx.track.internal.db.ExceptionEntity
import com.heytap.nearx.track.internal.extension.getStackMsg
import java.util.concurrent.ConcurrentHashMap

/**
 * One per module: while an exception process is set, uncaught exceptions that it accepts are
 * recorded for the module before the previous handler gets them.
 */
class TrackExceptionCollector private constructor(private val context: Context, private val moduleId: Long) {

    inner class ExceptionInterceptor(val exceptionProcess: IExceptionProcess) : Thread.UncaughtExceptionHandler {
        /**
         * Captured when the interceptor is built, so it holds the default handler that was in
         * place just before this one was installed.
         */
        internal val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        override fun uncaughtException(t: Thread, e: Throwable) {
            // The identity check makes a removed interceptor that is still somewhere in the chain
            // forward exceptions without recording them. A filter that throws counts as a
            // rejection.
            if (exceptionInterceptor === this && runCatching { exceptionProcess.filter(t, e) }.getOrDefault(false)) {
                recordException(ExceptionEntity(moduleId, e.getStackMsg(), exceptionProcess.moduleVersion))
            }
            // The previous handler gets the exception whether or not it was recorded.
            previous?.uncaughtException(t, e)
        }
    }

    @Volatile
    var exceptionInterceptor: ExceptionInterceptor? = null
        private set

    @Synchronized
    fun setExceptionProcess(process: IExceptionProcess) {
        removeExceptionProcess()
        exceptionInterceptor = ExceptionInterceptor(process).also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }

    @Synchronized
    fun removeExceptionProcess() {
        // Nothing happens when no process is set.
        val current = exceptionInterceptor ?: return
        exceptionInterceptor = null
        // The previous handler is restored only while this interceptor is still the default. If
        // another handler was installed on top of it, resetting would drop that handler.
        if (Thread.getDefaultUncaughtExceptionHandler() === current) {
            Thread.setDefaultUncaughtExceptionHandler(current.previous)
        }
    }

    fun recordException(entity: ExceptionEntity) {
        // The adapter's Boolean result is ignored.
        ExceptionAdapter.adapter?.recordException(entity)
    }

    companion object {
        private val collectors = ConcurrentHashMap<Long, TrackExceptionCollector>()

        @JvmStatic
        operator fun get(context: Context, moduleId: Long): TrackExceptionCollector =
            collectors.getOrPut(moduleId) { TrackExceptionCollector(context.applicationContext ?: context, moduleId) }
    }
}
