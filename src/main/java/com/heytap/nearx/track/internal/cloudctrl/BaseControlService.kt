/*
 * Wraps one cloud-config controller per product id and gives subclasses config-backed service
 * objects through createService. The init block runs after the companion and field initializers,
 * so the shared environment, log hook and bundled asset list are ready when the builder is filled.
 * That builder adds the parser's defaults, the region, and any bundled track_default files
 * matching the product. checkUpdate limits update checks to one successful check per 30 minutes.
 * productMap is a process-wide registry keyed by product id, filled by subclasses through
 * registerGateway.
 */
package com.heytap.nearx.track.internal.cloudctrl

import android.app.Application

import com.heytap.common.LogLevel
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.track.TrackAreaManager
import com.heytap.nearx.track.internal.common.TrackEnv
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.utils.PhoneMsgUtil

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

internal abstract class BaseControlService(protected val productId: String, parser: TrackConfigParser) {
    protected val control: CloudConfigCtrl
    protected val context: Application = GlobalConfigHelper.application
    /**
     * Millis of the last successful check; starting at 0 makes the first interval huge, so the
     * first checkUpdate call always reaches the controller.
     */
    private var lastCheckTime: Long = 0

    fun notifyUpdate(version: Int) {
        logger.d(TAG, "productId of [$productId], notifyUpdate version=[$version]")
        control.notifyProductUpdated(version)
    }

    val productVersion: Pair<String, Int>
        get() = control.productVersion()

    protected fun <T> createService(clazz: Class<T>): T {
        return control.create(clazz)
    }


    protected fun checkUpdate(): Boolean {
        val nowTime = System.currentTimeMillis()
        // abs keeps a clock set backwards from blocking checks. Example: last success at 1,000,000
        // and now 2,000,000 gives 1,000,000, below 1,800,000, so it returns false without calling
        // the controller.
        val timeInterval = abs(nowTime - lastCheckTime)
        // The timestamp moves only when the controller reports true, so a failed check is retried
        // on the next call.
        return timeInterval > CHECK_UPDATE_TIME_INTERVAL && control.checkUpdate().also { it ->
            if (it) {
                logger.d(TAG, "productId of [$productId], checkUpdate success!")
                lastCheckTime = nowTime
            }
        }
    }

    companion object {
        /**
         * A later service with the same productId replaces the earlier one.
         */
        val productMap = ConcurrentHashMap<String, BaseControlService>()
        private const val LOCAL_ASSETS_CONFIG_DIR_PATH = "track_default"
        private const val TAG = "BaseControlService"
        private val cloudConfigLogHook = CloudConfigLogHook()
        /**
         * Any environment other than TEST maps to RELEASE.
         */
        private val env = when(GlobalConfigHelper.env) {
            TrackEnv.TEST -> Env.TEST
            else -> Env.RELEASE
        }
        private const val CHECK_UPDATE_TIME_INTERVAL = 30 * 60 * 1000L
        // track_default 目录下内置的默认配置文件路径
        val localAssetsConfig : Array<String>? =
            GlobalConfigHelper.application.assets.list(LOCAL_ASSETS_CONFIG_DIR_PATH)
                ?.map { "$LOCAL_ASSETS_CONFIG_DIR_PATH${File.separator}$it" }
                ?.toTypedArray()

        fun registerGateway(service: BaseControlService) {
            productMap[service.productId] = service
        }
    }

    init {
        val builder = CloudConfigCtrl.Builder()
                .areaHost(TrackAreaManager)
                .apiEnv(env)
                .logLevel(LogLevel.LEVEL_VERBOSE)
                .logHook(cloudConfigLogHook)
                .productId(productId)
                .setBuildInfo(ApkBuildInfo(region = PhoneMsgUtil.region))
                .defaultConfigs(parser.getParser(), *parser.getService())
                .fireUntilFetched()

        localAssetsConfig?.let { it ->
            val configs = it.filter { path -> path.contains(productId.removePrefix("compass_")) }.toTypedArray()
            if (configs.isNotEmpty()) {
                val assets = configs.contentToString()
                logger.d(TAG, "productId of [$productId], localAssets is [$assets]!" )
                builder.localAssetConfigs(*configs)
            }
        }

        control = builder.networkCallback(ControlNetworkCallback())
                .build(context)
    }

}
