/*
 * Configures the tracking SDK at startup and holds its configuration type. init copies a built
 * TrackConfig into GlobalConfigHelper, creates the Logger, and starts app lifecycle tracking,
 * exception handling and visualized tracking. Outside the main process, it first pushes the config
 * to a content provider. TrackConfig can only be created through its Builder, whose build call
 * supplies the required ApkBuildInfo.
 */
package com.heytap.nearx.track

import android.app.Application
import android.net.Uri
import android.util.Log
import com.heytap.nearx.track.internal.autoevent.StatExceptionHandler
import com.heytap.nearx.track.internal.common.AppLifeManager
import com.heytap.nearx.track.internal.common.TrackEnv
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.executeIO
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.db.TrackProviderKey
import com.heytap.nearx.track.internal.utils.DataTransformUtil
import com.heytap.nearx.track.internal.utils.LogLevel
import com.heytap.nearx.track.internal.utils.Logger
import com.heytap.nearx.track.internal.utils.ProcessUtil
import java.util.concurrent.Executor
import kotlin.jvm.JvmStatic

object NearxTrackHelper {

    /**
     * Set by init and exposed to Java as a static field through JvmField.
     */
    @JvmField
    var hasInit: Boolean = false

    internal var logger: Logger? = null

    @JvmStatic
    fun init(application: Application, trackConfig: TrackConfig) {
        // 设置全局 Application
        GlobalConfigHelper.application = application
        // In any process other than the main one, the config is also serialized and sent through
        // the config provider before the local setup below runs.
        if (!ProcessUtil.isMainProcess()) {
            initMainProcess(application, trackConfig)
        }

        // Becomes true before the global settings below are assigned.
        hasInit = true

        // 设置全局上报环境
        GlobalConfigHelper.env = trackConfig.env
        // 设置全局应用构建信息
        GlobalConfigHelper.apkBuildInfo = trackConfig.apkBuildInfo
        // 设置全局执行器
        GlobalConfigHelper.setThreadExecutor(trackConfig.threadExecutor)
        // 设置全局数据策略
        GlobalConfigHelper.backgroundTime = trackConfig.time
        GlobalConfigHelper.setTriggerStrategy(trackConfig.triggerStrategy)

        // 配置日志模块
        val logger = Logger(trackConfig.logLevel)

        // Without a hook, the logger runs with only its level.
        trackConfig.logHook?.let {
            logger.setLogHook(it)
        }

        this.logger = logger

        // 初始化 App 生命周期模块
        AppLifeManager.getInstance().init(application)

        // StatExceptionHandler setup is handed to executeIO instead of being called inline here.
        executeIO {
            StatExceptionHandler.init()
        }

        // 可视化埋点
        TrackVisualizeAsmHelper.init(application);
    }

    private fun initMainProcess(application: Application, trackConfig: TrackConfig) {

        // The path suffix targets the bindTrackContext operation under the config provider URI,
        // and the update carries the config as transformed by DataTransformUtil.
        val uri: String = TrackProviderKey.ConfigProviderURI + "/moduleId/bindTrackContext";
        // Any exception from the provider call is caught and logged with its stack trace under the
        // ProcessData tag, so init still finishes the remaining setup.
        try {
            application.contentResolver.update(
                Uri.parse(uri),
                DataTransformUtil.transformTrackConfig(trackConfig), null, null
            )
        } catch (e: java.lang.Exception) {
            ("invokeConfigProvider " + uri + "  and " + " exception is " + Log.getStackTraceString(
                e
            )).printLogForAnalysis("ProcessData")
        }
    }

    @JvmStatic
    fun setNetRequestEnable(isNetRequestEnable: Boolean) {
        GlobalConfigHelper.setNetRequestEnable(isNetRequestEnable)
    }

    /**
     * Holds a read-only copy of the builder's values; the private constructor makes build the only
     * way to get one.
     */
    class TrackConfig private constructor(builder: Builder) {

        internal val apkBuildInfo: ApkBuildInfo = builder.apkBuildInfo
        internal val env: TrackEnv = builder.env
        internal val logHook: Logger.ILogHook? = builder.logHook
        internal val logLevel: LogLevel = builder.logLevel
        internal val threadExecutor: Executor? = builder.threadExecutor
        internal val time: Int = builder.time
        internal val triggerStrategy: uploadTriggerStrategy? = builder.triggerStrategy

        class Builder {

            internal var env: TrackEnv = TrackEnv.RELEASE

            internal var logHook: Logger.ILogHook? = null

            internal var logLevel: LogLevel = LogLevel.LEVEL_NONE

            /**
             * The default background time is 30 * 1000 = 30000 unless setBackgroundTime overrides
             * it.
             */
            internal var time: Int = 30 * 1000

            /**
             * Stays null unless a strategy is set, and init passes it on as it is.
             */
            internal var triggerStrategy: uploadTriggerStrategy? = null

            /**
             * This lateinit field has no setter: only build assigns it, just before constructing
             * TrackConfig, so reading it earlier throws.
             */
            internal lateinit var apkBuildInfo: ApkBuildInfo

            internal var threadExecutor: Executor? = null

            /**
             * Each setter changes this builder and returns it so calls can be chained.
             */
            fun setEnv(env: TrackEnv) : Builder {
                this.env = env
                return this
            }

            fun setLogHook(logHook: Logger.ILogHook) : Builder {
                this.logHook = logHook
                return this
            }

            fun setLogLevel(logLevel: LogLevel) : Builder {
                this.logLevel = logLevel
                return this
            }

            fun setBackgroundTime(time: Int) : Builder {
                this.time = time
                return this
            }

            fun setUploadTriggerStrategy(triggerStrategy: uploadTriggerStrategy) : Builder {
                this.triggerStrategy = triggerStrategy
                return this
            }

            fun setThreadExecutor(executor: Executor) : Builder {
                this.threadExecutor = executor
                return this
            }

            fun build(buildInfo: ApkBuildInfo) : TrackConfig {
                this.apkBuildInfo = buildInfo
                return TrackConfig(this)
            }
        }
    }
}
