/*
 * Keeps the tracking SDK's cloud-controlled global settings and answers queries for upload and
 * aggregation intervals, clean-up periods, per-level trouble limits, the upload host and the
 * secret key. On first use the singleton registers itself and subscribes for updates to the global
 * config list. Each emission is merged key by key into configMap and turned into an SDKConfig
 * bean; a bean that differs from the cached one gets the trigger strategy overrides and has its
 * trouble configs and upload host reparsed. Getters read the cached sdkConfig and return fixed
 * defaults when it is absent or a value is non-positive. The two callback getters call checkUpdate
 * first and, while nothing is cached, make a one-shot request and answer from its result.
 */
package com.heytap.nearx.track.internal.cloudctrl

import android.util.SparseArray

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.track.BuildConfig
import com.heytap.nearx.track.TrackAreaManager
import com.heytap.nearx.track.internal.cloudctrl.dao.GlobalConfig
import com.heytap.nearx.track.internal.cloudctrl.dao.ISDKConfig
import com.heytap.nearx.track.internal.cloudctrl.dao.ISDKConfigService
import com.heytap.nearx.track.internal.cloudctrl.dao.SDKConfig
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.JsonContainer
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.troublectrl.HealthLevel
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.utils.BeanUtils
import com.heytap.nearx.track.internal.utils.PhoneMsgUtil
import com.heytap.nearx.track.internal.utils.TrackParseUtil

import java.net.UnknownServiceException
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONException

/**
 * Can only be built through instance; the product id and the parser below go to
 * BaseControlService, which provides createService, registerGateway and checkUpdate used here.
 */
internal class SDKConfigService private constructor() :
    BaseControlService(BuildConfig.CLOUD_CTR_SDK_PRODUCT_ID, createTrackConfigParser()), ISDKConfig {


    companion object {

        private const val TAG = "SDKConfigService"

        /**
         * Lazy, so the init block and its config subscription start only when something first
         * reads instance.
         */
        val instance: SDKConfigService by lazy { SDKConfigService() }

        /**
         * 创建静态配置解析器
         * 定制化动态解析流程
         */
        @JvmStatic
        private fun createTrackConfigParser(): TrackConfigParser {
            // The parser serves only ISDKConfigService, paired with the SDK config code and -1;
            // any other service class throws UnknownServiceException.
            return TrackConfigParser(object : ConfigParser {
                override fun configInfo(service: Class<*>): Pair<String, Int> {
                    when (service) {
                        ISDKConfigService::class.java -> return BuildConfig.CLOUD_CTR_SDK_CONFIG_CODE2 to -1
                        else -> throw UnknownServiceException("Unknown service " + service.simpleName)
                    }
                }
            }, arrayOf<Class<*>>(ISDKConfigService::class.java))
        }
    }

    /**
     * sdk当前默认全局配置，置空
     */
    private val defaultConfig: List<GlobalConfig> = ArrayList()

    /**
     * 全局配置服务代理类，提供动态配置获取的相关方法
     */
    private val configService: ISDKConfigService = createService(ISDKConfigService::class.java)

    /**
     *  全局配置数据
     */
    private var sdkConfig: SDKConfig? = null

    /**
     * 上传业务域名地址
     */
    private var uploadHost: String? = null

    /**
     * 故障参数配置集合
     */
    private var troubleConfigList: SparseArray<TroubleConfig>? = null

    /**
     * Returned for a level with no valid parsed entry: 5 min retry interval, 5 requests and 100
     * uploads per 5 minutes, 20 min expiry.
     */
    private val defaultTroubleConfig = TroubleConfig()

    /**
     * 缓存全局配置的数据
     */
    private val configMap = ConcurrentHashMap<String, String>()

    /**
     * Registration comes before the first request, and the request uses subscribe rather than
     * subscribeOnce, so every later config update also runs this callback.
     */
    init {
        logger.d(TAG, "init SDKConfigService")
        // 注册全局配置
        registerGateway(this)

        //首次真实拉取，更新实际配置到SDKConfig中
        requestSDKConfig(false) {
            logger.d(TAG, "init sdkConfig is =[$it]")
            // Later emissions that compare equal to the cached bean skip the override and reparse
            // steps.
            if (sdkConfig != it) {
                sdkConfig = it
                // The strategy values are written into the bean that sdkConfig already points to,
                // so getters see them. A strategy count of 20 is below the floor of 30, so it is
                // ignored with a warning and the cloud value stays.
                GlobalConfigHelper.getTriggerStrategy()?.also { strategy ->
                    if (strategy.intervalCount >=
                        30
                    ) {
                        it.uploadIntervalCount = strategy.intervalCount
                    } else {
                        logger.w(
                            TAG,
                            "默认条数最小值为30条"
                        )
                    }

                    // The interval time must be at least Constants.Time.TIME_3_MIN, which the
                    // warning gives as 180000 ms.
                    if (strategy.intervalTime >=
                        Constants.Time.TIME_3_MIN
                    ) {
                        it.uploadIntervalTime = strategy.intervalTime
                    } else {
                        logger.w(
                            TAG,
                            "默认时间最小值为180000ms"
                        )
                    }
                }
                //解析故障数据配置
                parseTroubleConfig(it.troubleMsg)
                //解析上传域名
                parseUploadHost(it.uploadHost)
            }

        }
    }

    /**
     * 已有全局配置时直接解析上传域名并回调
     * 否则先拉取配置，再解析上传域名并回调
     */
    override fun getUploadHost(callback: TimeoutObserver<String?>) {
        // Runs before the cache is read, so an update can be requested even when a cached value is
        // answered.
        checkUpdate()
        sdkConfig?.also {
            // The host is reparsed on every call, so a change of region or area code shows up
            // without a new fetch.
            parseUploadHost(it.uploadHost)
            callback.sendData(uploadHost)
        } ?: run {
            // This path stores the bean but applies neither the trigger strategy overrides nor
            // trouble parsing.
            requestSDKConfig {
                sdkConfig = it
                parseUploadHost(it.uploadHost)
                callback.sendData(uploadHost)
            }
        }
    }

    /**
     * 间隔时间(ms)
     */
    override fun getUploadIntervalTime(): Long {
        // A value of 0 or less counts as unset and gives five minutes.
        return sdkConfig?.run {
            getDefaultWhenInvalid(
                uploadIntervalTime,
                Constants.Time.TIME_5_MIN
            )
        } ?: run {
            Constants.Time.TIME_5_MIN
        }
    }

    /**
     * 间隔条数(count、条)
     */
    override fun getUploadIntervalCount(): Int {
        return sdkConfig?.run {
            // For example, a cloud uploadIntervalCount of 0 returns 100.
            getDefaultWhenInvalid(uploadIntervalCount, 100)
        } ?: run {
            100
        }
    }

    /**
     * 数据聚合上报间隔(ms)
     */
    override fun getAccumulateIntervalTime(): Long {
        return sdkConfig?.run {
            getDefaultWhenInvalid(
                accumulateIntervalTime,
                Constants.Time.TIME_5_MIN
            )
        } ?: run {
            Constants.Time.TIME_5_MIN
        }
    }

    /**
     * 数据聚合上报间隔(条数、条)
     */
    override fun getAccumulateIntervalCount(): Int {
        return sdkConfig?.run {
            getDefaultWhenInvalid(
                accumulateIntervalCount,
                10
            )
        } ?: run {
            10
        }
    }

    /**
     * 非核心事件清除周期-天（day）
     */
    override fun getClearNotCoreTimeout(): Long {
        // The value is in days and is converted to milliseconds; a cloud value of 0 falls back to
        // 7 days, giving 7 * TIME_1_DAY.
        return sdkConfig?.run {
            getDefaultWhenInvalid(
                clearNotCoreTimeout,
                7
            ).toLong() * Constants.Time.TIME_1_DAY
        } ?: run {
            7 * Constants.Time.TIME_1_DAY
        }
    }

    /**
     * Returns two hours when no config is cached or the value is 0 or less.
     */
    override fun getAccountIntervalTime(): Long {
        return sdkConfig?.run {
            getDefaultWhenInvalid(
                accountIntervalTime,
                Constants.Time.TIME_2_HOUR
            )
        } ?: run {
            Constants.Time.TIME_2_HOUR
        }
    }


    /**
     * [troubleMsg] 不同故障等级配置户参数的JSON字符串
     * 解析故障配置，处理配置文件中不同等级配置为{@link TroubleConfig}类型
     */
    private fun parseTroubleConfig(troubleMsg: String) {
        // An empty, quoted-empty or "null" string leaves the previous troubleConfigList unchanged.
        if (isInvalid(troubleMsg)) {
            return
        }

        // Keys are the level numbers 1 to 3, matching level.value() in getTroubleConfig.
        val configList = SparseArray<TroubleConfig>(3)
        try {
            JsonContainer.create(troubleMsg).also {
                for (i in 1..3) {
                    // Each level's JSON is found under that level's healthName(); a missing field
                    // gives null and the level is skipped.
                    val troubleConfig =
                        it.getString(HealthLevel.getEnum(i).healthName())
                            ?.let { troubleStr ->
                                TrackParseUtil.convertToClassInstanceByField(
                                    troubleStr,
                                    TroubleConfig::class.java
                                )
                            }
                    //特殊字段校验
                    if (troubleConfig?.run {
                            // All four limits must be positive; otherwise the level is left out,
                            // and lookups for it get defaultTroubleConfig.
                            retryTimeInterval > 0 &&
                                    allowRequestCountEach5Minute > 0 &&
                                    allowUploadCountEach5Minute > 0 &&
                                    expireTime > 0
                        } == true)
                        configList.put(i, troubleConfig)
                }
            }
        } catch (ex: JSONException) {
            // After a parse error, whatever levels were already added still replace the old list
            // below.
            logger.e(TAG, "parseTroubleConfig error=[${ex.getStackMsg()}]")
        }
        // Replaced even when empty, so an all-invalid config drops earlier levels.
        troubleConfigList = configList

    }

    /**
     * 拉取云控配置后，解析上传域名，优先根据用户区域设置
     * 根据用户region优先匹配，如果匹配不到使用区域码匹配
     */
    internal fun parseUploadHost(uploadHostJson: String) {
        // An invalid string keeps the previously parsed host.
        if (isInvalid(uploadHostJson)) {
            return
        }
        try {
            JsonContainer.create(uploadHostJson).also {
                // 优先根据地区查找地址

                var host = it.getString(PhoneMsgUtil.region)
                // The device region key wins; the track area code is tried only when the region
                // gives null or empty.
                if (host.isNullOrEmpty()) {
                    // 在根据code查找地址
                    host = it.getString(TrackAreaManager.getTrackAreaCode().value)
                }

                logger.d(TAG, "parseUploadHost success = [$host]")
                // If neither key matches, null overwrites any earlier host.
                uploadHost = host
            }
        } catch (ex: JSONException) {
            logger.e(TAG, "parseUploadHost error: ${ex.getStackMsg()}")
        }
    }

    /**
     * 拉取动态配置
     */
    private fun requestSDKConfig(
        isSubscribeOnce: Boolean = true,
        callback: (sdkConfig: SDKConfig) -> Unit
    ) {
        // The empty defaultConfig list is passed as the default for the request, and the work is
        // scheduled on the io scheduler.
        val observable = configService.getGlobalConfigList(defaultConfig)
            .subscribeOn(Scheduler.io())
        logger.d(TAG, "requestSDKConfig start, isSubscribeOnce=[$isSubscribeOnce]")
        // true takes a single emission for the callback getters; false keeps listening and is used
        // only by init.
        if (isSubscribeOnce) {
            observable.subscribeOnce {
                dealSDKConfig(it, isSubscribeOnce, callback)
            }
        } else {
            observable.subscribe {
                dealSDKConfig(it, isSubscribeOnce, callback)
            }
        }
    }


    /**
     *  内部处理
     */
    private fun dealSDKConfig(
        globalConfig: List<GlobalConfig>,
        isSubscribeOnce: Boolean,
        callback: (sdkConfig: SDKConfig) -> Unit
    ) {
        logger.d(
            TAG,
            "isSubscribeOnce=[$isSubscribeOnce], requestSDKConfig result=[$globalConfig]"
        )
        // Entries are merged, not replaced: keys from earlier emissions stay, and a repeated key
        // takes the latest value.
        for (configItem in globalConfig) {
            configMap[configItem.key] = configItem.value
        }

        // The bean is built from the whole accumulated map, not only from this emission.
        val config = BeanUtils.hashMapToJavaBean(configMap, SDKConfig::class.java)
        logger.d(TAG, "dealSDKConfig is =[$config],")
        callback(config)
    }


    /**
     * Returns def whenever isInvalid(arg) is true, otherwise arg.
     */
    private fun getDefaultWhenInvalid(arg: String, def: String): String {
        return if (isInvalid(arg)) def else arg
    }

    /**
     * Treats the empty string, a literal pair of quotes, and the text null as unset.
     */
    private fun isInvalid(arg: String) = arg.isEmpty() || arg == "\"\"" || arg == "null"

    /**
     * Zero or negative values count as unset; the Long overload below follows the same rule.
     */
    private fun getDefaultWhenInvalid(arg: Int, def: Int): Int {
        return if (arg <= 0) def else arg
    }

    private fun getDefaultWhenInvalid(arg: Long, def: Long): Long {
        return if (arg <= 0) def else arg
    }


    override fun getTroubleConfig(
        level: HealthLevel,
        callback: TimeoutObserver<TroubleConfig?>
    ) {
        checkUpdate()
        troubleConfigList?.also {
            // The fallback given to get covers levels that failed validation or were missing.
            callback.sendData(it.get(level.value(), defaultTroubleConfig))
        } ?: run {
            // Only troubleConfigList is refreshed here; sdkConfig is not set by this path.
            requestSDKConfig {
                parseTroubleConfig(it.troubleMsg)
                callback.sendData(troubleConfigList?.get(level.value()) ?: defaultTroubleConfig)
            }
        }
    }

    /**
     * CWR timeout defaults to 10000 ms when unset or non-positive.
     */
    override fun getCWRTime(): Long {
        return sdkConfig?.run {
            getDefaultWhenInvalid(cwrTimeout, 10000L)
        } ?: run {
            10000L
        }
    }

    /**
     * A non-positive expirationDate, or no config, gives 30.
     */
    override fun getExpirationDate(): Int {
        return sdkConfig?.run {
            getDefaultWhenInvalid(expirationDate, 30)
        } ?: run {
            30
        }
    }

    /**
     * With no cached config the key is an empty string and getSecretKeyID returns -1.
     */
    override fun getSecretKey(): String {
        return sdkConfig?.secretKey ?: ""
    }

    override fun getSecretKeyID(): Long {
        return sdkConfig?.secretKeyID ?: -1L
    }

    /**
     * Its fields are filled from each level's JSON, and the default values are those returned by
     * defaultTroubleConfig.
     */
    data class TroubleConfig(
        var retryTimeInterval: Long = 5 * 60 * 1000L,
        var allowRequestCountEach5Minute: Long = 5L,
        var allowUploadCountEach5Minute: Long = 100L,
        var expireTime: Long = 20 * 60 * 1000L
    )
}
