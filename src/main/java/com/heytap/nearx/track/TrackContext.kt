/*
 * Per-module tracking handle that holds one module's cached configuration, its upload counters and
 * its exception collector, and creates its rule services lazily. Callers build a ContextConfig
 * with its Builder and pass it to setConfig, which turns it into a ModuleConfig, caches it and
 * writes it to the database. getConfig answers from that cache, or loads from the database when
 * the cache is empty. isNeedUpload adds to a record counter and reports when an upload is due by
 * count or by elapsed time, resetting both counters whenever it says yes. Equality and hashing
 * depend only on moduleId.
 */
package com.heytap.nearx.track

import com.heytap.nearx.track.internal.cloudctrl.BlackEventRuleService
import com.heytap.nearx.track.internal.cloudctrl.EventRuleService
import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService
import com.heytap.nearx.track.internal.cloudctrl.VisualWhiteEventRuleService
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.content.ContextManager
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.troublectrl.HealthChecker
import com.heytap.nearx.track.internal.db.ExceptionEntity
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.extension.toStringFormat
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.upload.TrackUploadManager
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

/**
 * <p>
 * Track Context
 * </p>
 */
class TrackContext internal constructor(internal val moduleId: Long) {

    /**
     * Records counted since the last reset. lastUploadTime starts at construction, so the time
     * rule measures from creation until the first reset.
     */
    private val recordCount = AtomicInteger()
    private val lastUploadTime = AtomicLong(System.currentTimeMillis())
    /**
     * The collector is looked up once per context and shared by all the exception methods below.
     */
    private val collector: TrackExceptionCollector =
        TrackExceptionCollector.get(GlobalConfigHelper.application, moduleId)

    /**
     * 模块配置
     */
    private var config: ModuleConfig? = null

    /**
     * 事件采样规则业务模块
     */
    internal val eventRuleService: EventRuleService by lazy { EventRuleService(moduleId) }

    /**
     * 黑名单规则业务模块
     */
    internal val blackEventRuleService: BlackEventRuleService by lazy { BlackEventRuleService(moduleId) }

    /**
     * 可视化全埋点业务模块
     */
    internal val visualWhiteEventRuleService: VisualWhiteEventRuleService by lazy { VisualWhiteEventRuleService(moduleId) }

    /**
     * 检测模块
     */
    internal val healthChecker: HealthChecker by lazy { HealthChecker(moduleId) }

    /**
     * 设置模块配置
     * @param config Context传递参数
     */
    fun setConfig(config: ContextConfig) {
        // Passing true overwrites any cached config and persists it, unlike the fill-only path
        // used by getConfig.
        updateModuleConfig(config.convertModuleConfig(moduleId), true)
    }

    /**
     * 触发上传流程
     */
    fun startUpload() {
        TrackUploadManager.uploadModule(listOf(moduleId))
    }

    /**
     * 设置异常流程拦截器
     */
    fun setExceptionProcess(process: IExceptionProcess) {
        collector.setExceptionProcess(process)
    }

    /**
     * 移除异常流程拦截器
     */
    fun removeExceptionProcess() {
        collector.removeExceptionProcess()
    }

    /**
     * 记录异常
     */
    fun recordException(entity: ExceptionEntity) {
        collector.recordException(entity)
    }

    /**
     * 自定义网路适配器
     */
    fun setNetworkAdapter(networkAdapter: INetworkAdapter) {
        // The adapter is stored in a global map keyed by moduleId, so a later call replaces the
        // adapter for this module.
        GlobalConfigHelper.networkAdapterMap[moduleId] = networkAdapter
    }

    /**
     * 重置记录条数及时间
     */
    internal fun resetRecordCountAndTime() {
        recordCount.set(0)
        lastUploadTime.set(System.currentTimeMillis())
    }

    /**
     * 获取ExceptionProcess
     */
    internal fun getExceptionProcess(): IExceptionProcess? {
        return collector.exceptionInterceptor?.exceptionProcess
    }

    /**
     * 是否满足上传条件
     */
    internal fun isNeedUpload(addCounts: Int): Boolean {
        // addAndGet keeps the running total atomic across concurrent callers. For example, with a
        // count threshold of 100, a stored 95 plus addCounts 10 gives 105, so the method returns
        // true and resets the count to 0.
        val recordCountInt = recordCount.addAndGet(addCounts)
        val nowTime = System.currentTimeMillis()
        val canUpdateByCount: Boolean =
            recordCountInt >= SDKConfigService.instance.uploadIntervalCount
        val canUpdateByTime =
            abs(nowTime - lastUploadTime.get()) > SDKConfigService.instance.uploadIntervalTime
        if (canUpdateByCount || canUpdateByTime) {
            "moduleId=[$moduleId], 满条数规则=[$canUpdateByCount], 满时间规则=[$canUpdateByTime]".printLogForAnalysis("TrackCount")
            // Resetting here means only the caller that crossed a threshold sees true; later
            // callers start counting from zero.
            resetRecordCountAndTime()
            return true
        } else {
            return false
        }
    }

    /**
     * 获取模块配置
     */
    internal fun getConfig(callback: (ModuleConfig?) -> Unit) {
        // A cached config is returned at once, without touching the database.
        this.config?.let {
            callback(it)
            return
        }
        // On a cache miss the callback runs from inside the query's completion callback. If no row
        // exists and nothing else set the config, it receives null.
        TrackDbManager.instance.getTrackConfigDbIo().queryModuleConfig(moduleId) {
            it?.let {
                // false fills only an empty cache, so a config set by setConfig during the query
                // is kept and the database is not rewritten.
                updateModuleConfig(it, false)
            }
            callback(this.config)
        }
    }

    /**
     * Synchronized on this instance, so the null check and assignment cannot interleave with
     * another update.
     */
    @Synchronized
    internal fun updateModuleConfig(moduleConfig: ModuleConfig, updateDb: Boolean = false) {
        if (updateDb) {
            this.config = moduleConfig
            TrackDbManager.instance.getTrackConfigDbIo().insertOrUpdateModuleConfig(moduleConfig, null)
        } else {
            if (config == null) config = moduleConfig
        }
    }

    class ContextConfig private constructor(builder: Builder) {

        internal val headProperty = builder.headProperty
        internal val eventProperty = builder.eventProperty
        internal val uploadUrl = builder.uploadUrl
        internal val channel = builder.channel

        internal fun convertModuleConfig(moduleId: Long): ModuleConfig {
            // Both property objects are serialized to strings through toStringFormat, and moduleId
            // comes from the owning context.
            return ModuleConfig(
                _id = 0,
                moduleId = moduleId,
                url = this.uploadUrl,
                channel = this.channel,
                headProperty = headProperty.toStringFormat(),
                eventProperty = eventProperty.toStringFormat()
            )
        }

        class Builder {
            /**
             * Calling put again with the same key replaces the earlier value, so the last value
             * added for a key wins.
             */
            internal val headProperty = JSONObject()
            internal val eventProperty = JSONObject()
            internal var uploadUrl = ""
            internal var channel = ""

            @Throws(JSONException::class)
            fun addHeadProperty(key: String, value: String) = apply { headProperty.put(key, value) }

            @Throws(JSONException::class)
            fun addEventProperty(key: String, value: String) =
                apply { eventProperty.put(key, value) }

            fun setUploadUrl(url: String) = apply { this.uploadUrl = url }
            fun setChannel(channel: String) = apply { this.channel = channel }
            fun build() = ContextConfig(this)
        }
    }

    fun id() = moduleId

    companion object {
        /**
         * get track context
         */
        @JvmStatic
        fun get(moduleId: Long): TrackContext {
            return ContextManager.instance.getTrackContext(moduleId)
        }

        /**
         * get main track context
         */
        @JvmStatic
        fun getMain(): TrackContext? {
            // Returns null while the app module id still equals the invalid-id constant; otherwise
            // it goes through get like any other module.
            return if (AppModuleIdHelper.sAppModuleId == Constants.Track.INVALID_MODULE_ID) null else get(AppModuleIdHelper.sAppModuleId)
        }
    }

    override fun hashCode(): Int {
        return moduleId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes rejects null and any other type before the cast on the next
        // line.
        if (javaClass != other?.javaClass) return false

        other as TrackContext
        if (moduleId != other.moduleId) {
            return false
        }
        return true
    }
}
