/*
 * Sets the level of tracked events from cloud-delivered rules for one module. On construction it
 * registers itself and subscribes continuously to the rule list, caching it as a map keyed by
 * eventType_eventId. filterEvent uses that cache when present, otherwise it requests the list once
 * and caches the result only if it is non-empty. Matching beans in the observer's default list are
 * updated in place and that same list is sent back.
 */
package com.heytap.nearx.track.internal.cloudctrl

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.track.internal.cloudctrl.dao.EventRuleConfig
import com.heytap.nearx.track.internal.cloudctrl.dao.IEventRuleConfigService
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.record.TrackBean

import java.net.UnknownServiceException

/**
 * The base name and log tag both append moduleId in decimal, e.g. moduleId 123 gives compass_123.
 */
internal class EventRuleService(
    private val moduleId: Long //appKey的long类型
) : BaseControlService("compass_%s".format(moduleId), createTrackConfigParser(moduleId)) {
    private val eTAG = "EventRuleService[${"compass_%s".format(moduleId)}]"
    private val eventConfigService = createService(IEventRuleConfigService::class.java)
    private val defaultEventConfigList = emptyList<EventRuleConfig>() // 频道下的采集点配置

    /**
     * Null means no list has arrived yet, which makes filterEvent fall back to a one-shot request.
     */
    private var eventConfigFilterMap: Map<String, EventRuleConfig>? = null

    init {
        BaseControlService.registerGateway(this)
        // false keeps the subscription open, so every later delivery replaces the cache, including
        // an empty list.
        requestEventConfig(false) {
            eventConfigFilterMap = it
        }
    }

    /**
     * Results arrive only through observer.sendData, either at once from the cache or later from
     * the request callback.
     */
    fun filterEvent(observer: TimeoutObserver<List<TrackBean>?>) {
        //使用云控的方式 需要执行这个方法，进行配置下发的 检查更新；
        checkUpdate()
        logger.d(eTAG, "filter event rule start")
        val defaultData = observer.defaultData
        // Read once into a local so the null check and the filtering use the same map even if the
        // subscription replaces the field meanwhile.
        val eventConfigFilterMap = eventConfigFilterMap
        if (eventConfigFilterMap != null) {
            filterEventInternal(defaultData, eventConfigFilterMap)
            observer.sendData(defaultData)
        } else {
            requestEventConfig {
                // An empty result is not cached, so the next call requests again; the beans are
                // still sent on unchanged.
                if (it.isNotEmpty()) {
                    this.eventConfigFilterMap = it
                }
                filterEventInternal(defaultData, it)
                observer.sendData(defaultData)
            }
        }
    }

    private fun filterEventInternal(
        trackBeanList: List<TrackBean>?,
        filterMap: Map<String, EventRuleConfig>
    ) {
        if (null == trackBeanList) {
            return
        }
        // Locks on the list object itself while levels are written.
        synchronized(trackBeanList) {
            val iterator = trackBeanList.iterator()
            while (iterator.hasNext()) {
                val trackBean = iterator.next()
                // Key format must match dealEventConfig, e.g. eventType 1 and eventId click look
                // up 1_click; beans with no rule keep their level.
                filterMap["${trackBean.eventType}_${trackBean.eventId}"]?.let {
                    trackBean.eventLevel = EventLevel.getEnum(it.eventLevel)
                    (eTAG +
                            "===>filterEventInternal--->moduleId=[" +
                            moduleId +
                            "], eventType=[" +
                            trackBean.eventType +
                            "], eventId=[" +
                            trackBean.eventId +
                            "]," +
                            "eventLevel=[" +
                            trackBean.eventLevel +
                            "]").printLogForAnalysis("DataFilterList")
                }
            }
        }
    }

    /**
     * true, the default, takes a single delivery; false also passes later updates to the callback.
     */
    private fun requestEventConfig(isSubscribeOnce: Boolean = true, callback: (Map<String, EventRuleConfig>) -> Unit) {
        val observable = eventConfigService.getEventRuleConfigList(defaultEventConfigList)
            .subscribeOn(Scheduler.io())
        if (isSubscribeOnce) observable.subscribeOnce { eventConfigList ->
            dealEventConfig(eventConfigList, isSubscribeOnce, callback)
        } else {
            observable.subscribe { eventConfigList ->
                dealEventConfig(eventConfigList, isSubscribeOnce, callback)
            }
        }
    }

    private fun dealEventConfig(
        eventConfigList: List<EventRuleConfig>,
        isSubscribeOnce: Boolean,
        callback: (Map<String, EventRuleConfig>) -> Unit
    ) {
        logger.d(eTAG, "isSubscribeOnce=[$isSubscribeOnce], requestEventConfig result=[$eventConfigList]")
        val map = mutableMapOf<String, EventRuleConfig>()
        // When two configs share a key, the later one overwrites the earlier.
        eventConfigList.forEach { config ->
            map["${config.eventType}_${config.eventId}"] = config
        }
        callback.invoke(map)
    }

    companion object {
        @JvmStatic
        private fun createTrackConfigParser(moduleId: Long) = TrackConfigParser(
            object : ConfigParser {
                override fun configInfo(service: Class<*>): Pair<String, Int> {
                    return when (service) {
                        // Only this service is mapped, e.g. moduleId 42 gives
                        // BUSINESS_42_EventRule paired with -1; any other class throws.
                        IEventRuleConfigService::class.java -> "BUSINESS_${moduleId}_EventRule" to -1
                        else -> throw UnknownServiceException("Unknown service ${service.simpleName}")
                    }
                }
            },
            arrayOf<Class<*>>(IEventRuleConfigService::class.java)
        )
    }
}
