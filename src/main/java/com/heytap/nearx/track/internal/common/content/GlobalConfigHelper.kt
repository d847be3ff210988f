/*
 * Holds the application, environment, build info and network adapters per module. The executor and
 * logger fall back to lazily built defaults whenever the host has not set its own.
 */
package com.heytap.nearx.track.internal.common.content

import android.app.Application
import com.heytap.nearx.track.ApkBuildInfo
import com.heytap.nearx.track.INetworkAdapter
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.internal.common.TrackEnv
import com.heytap.nearx.track.internal.utils.Logger
import com.heytap.nearx.track.uploadTriggerStrategy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The SDK's global settings, set by NearxTrackHelper.init.
 */
object GlobalConfigHelper {
    /**
     * Reading this before init throws UninitializedPropertyAccessException. The same holds for
     * apkBuildInfo.
     */
    lateinit var application: Application

    var env: TrackEnv = TrackEnv.RELEASE

    lateinit var apkBuildInfo: ApkBuildInfo

    /** Time (ms) after which a return from the background starts a new session. */
    var backgroundTime: Int = 30 * 1000

    /**
     * RequestHelper looks up a module's adapter here and falls back to the default adapter when
     * the module id has no entry.
     */
    val networkAdapterMap = ConcurrentHashMap<Long, INetworkAdapter>()

    private var triggerStrategy: uploadTriggerStrategy? = null

    private var threadExecutor: Executor? = null

    /**
     * Built only if no host executor is ever read. Its threads are daemons named track-io, and the
     * cached pool adds threads as tasks arrive and frees threads that stay idle.
     */
    private val defaultExecutor: Executor by lazy {
        Executors.newCachedThreadPool { Thread(it, "track-io").apply { isDaemon = true } }
    }

    /**
     * Volatile, so that a change made on one thread is seen by the threads doing uploads.
     */
    @Volatile
    private var netRequestEnable = true

    private val defaultLogger by lazy { Logger() }

    /**
     * Passing null to setThreadExecutor switches back to the default pool.
     */
    val executor: Executor
        get() = threadExecutor ?: defaultExecutor

    /**
     * A logger set on NearxTrackHelper is used first. It is read on every access, so a logger set
     * later takes effect at once.
     */
    val logger: Logger
        get() = NearxTrackHelper.logger ?: defaultLogger

    fun setThreadExecutor(executor: Executor?) {
        threadExecutor = executor
    }

    fun setTriggerStrategy(strategy: uploadTriggerStrategy?) {
        triggerStrategy = strategy
    }

    fun getTriggerStrategy(): uploadTriggerStrategy? = triggerStrategy

    fun setNetRequestEnable(enable: Boolean) {
        netRequestEnable = enable
    }

    fun isNetRequestEnable(): Boolean = netRequestEnable
}
