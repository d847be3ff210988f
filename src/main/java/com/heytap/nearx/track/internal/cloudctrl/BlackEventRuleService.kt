/*
 * Removes blacklisted events from batches of track records using a per-module ban list from cloud
 * config. The product id is "compass_<moduleId>", and IEventBlackConfigService reads the key
 * "BUSINESS_<moduleId>_BanList". Init builds the service, registers itself, and subscribes to
 * every delivery, so each new list replaces the cached map, even when empty. filterEvent uses the
 * cached map if present, otherwise requests once and caches only a non-empty result. Either way,
 * matching records are removed in place when isDataNeed rejects the current operator, and the list
 * is then sent to the observer.
 */
package com.heytap.nearx.track.internal.cloudctrl

import android.text.TextUtils

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.track.internal.cloudctrl.dao.EventBlackConfig
import com.heytap.nearx.track.internal.cloudctrl.dao.IEventBlackConfigService
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.record.TrackBean
import com.heytap.nearx.track.internal.utils.PhoneMsgUtil

import java.net.UnknownServiceException

import org.json.JSONException

internal class BlackEventRuleService(private val moduleId: Long)
    : BaseControlService("compass_%s".format(moduleId), createTrackConfigParser(moduleId)) {
    private val bTAG: String = "BlackEventRuleService[${productId}] "
    private val eventBlackConfigService: IEventBlackConfigService
    /**
     * Null until the first delivery; keys are "eventType_eventId" and values may be null.
     */
    private var eventBlackConfigFilterMap: Map<String, EventBlackConfig?>?
    private val defaultBlackEventConfigList: List<EventBlackConfig>

    fun filterEvent(observer: TimeoutObserver<MutableList<TrackBean>>) {
        // The result is ignored; this only lets the controller refresh, at most every 30 minutes.
        checkUpdate()
        logger.d(bTAG, "filter Black event rule start")
        val defaultData = observer.defaultData
        // The return inside let means the elvis branch runs only when no map is cached yet.
        eventBlackConfigFilterMap?.let {
            filterEventBlackInternal(defaultData, it)
            observer.sendData(defaultData)
            return
        } ?: requestEventBlackConfig { it ->
            if (it.isNotEmpty()) eventBlackConfigFilterMap = it
            filterEventBlackInternal(defaultData, it)
            observer.sendData(defaultData)
        }
    }

    private fun filterEventBlackInternal(
        trackBeanList: MutableList<TrackBean>?,
        filterMap: Map<String, EventBlackConfig?>
    ) {
        trackBeanList?.let {
            // Locking the list serialises filters on the same batch, and removing through the
            // iterator avoids ConcurrentModificationException.
            synchronized(trackBeanList) {
                try {
                    val operation = PhoneMsgUtil.operation
                    val filterIterator: MutableIterator<TrackBean> = trackBeanList.iterator()
                    while (filterIterator.hasNext()) {
                        val trackBean = filterIterator.next()
                        // Example: eventType 1 and eventId "click" look up "1_click"; a missing or
                        // null entry keeps the record.
                        filterMap["${trackBean.eventType}_${trackBean.eventId}"]?.apply {
                            if (!isDataNeed(operationBlackList, operation)) {
                                ("eventType=[${trackBean.eventType}], eventId=[${trackBean.eventId}]" +
                                            ", operation=[$operation] is black event, not upload").printLogForAnalysis("DataFilterBlackList")
                                filterIterator.remove()
                            }
                        }
                    }

                } catch (e: Exception) {
                    // An exception ends the pass, keeping the removals already made.
                    logger.e(bTAG, e.toString())
                }
            }
        }
    }

    /**
     * true takes one delivery, false takes every update. Work is subscribed on the io scheduler,
     * so the callback can run on another thread.
     */
    private fun requestEventBlackConfig(
        isSubscribeOnce: Boolean = true,
        callback: (Map<String, EventBlackConfig?>) -> Unit
    ) {
        val observable = eventBlackConfigService.getEventBlackConfigList(defaultBlackEventConfigList)
            .subscribeOn(Scheduler.io())
        if (isSubscribeOnce) observable
            .subscribeOnce { dealEventBlackConfig(it, isSubscribeOnce, callback) } else observable
            .subscribe { dealEventBlackConfig(it, isSubscribeOnce, callback) }
    }

    private fun dealEventBlackConfig(
        eventConfigList: List<EventBlackConfig>,
        isSubscribeOnce: Boolean,
        callback: (Map<String, EventBlackConfig?>) -> Unit
    ) {
        logger.d(bTAG, "isSubscribeOnce=[$isSubscribeOnce], requestEventConfig result=[$eventConfigList]")
        val map = mutableMapOf<String, EventBlackConfig?>().apply {
            eventConfigList.forEach { it ->
                this["${it.eventType}_${it.eventId}"] = it
            }
        }
        callback(map)
    }

    /**
     * Returns true to keep the event. The check is a plain substring test: blacklist "[x, y]" with
     * operation "y" gives false and the record is dropped, and an empty operation is always kept.
     */
    private fun isDataNeed(operationBlackList: String, operation: String): Boolean {
        var dataNeed = true
        try {
            // 运营商黑名单为空时，该事件对所有运营商都不上报
            if (operationBlackList.isEmpty() || TextUtils.equals(operationBlackList.replace(" ", ""), "[]")) {
                return false
            }
            val isContains = operationBlackList.contains(operation)
            "is contains operation = [$isContains]".printLogForAnalysis("RequestNet")
            dataNeed = operation.isEmpty() || !isContains
        } catch (e: JSONException) {
            logger.e(
                bTAG, "generate cacheEventRuleMap error=[" + e.getStackMsg() + "]"
            )
        }
        return dataNeed
    }


    companion object {
        @JvmStatic
        private fun createTrackConfigParser(moduleId: Long): TrackConfigParser {
            return TrackConfigParser(object : ConfigParser {
                override fun configInfo(service: Class<*>): Pair<String, Int> {
                    return when (service) {
                        // Only IEventBlackConfigService is mapped; asking for any other class
                        // throws.
                        IEventBlackConfigService::class.java -> "BUSINESS_%s_BanList".format(moduleId) to -1
                        else -> throw UnknownServiceException("Unknown service " + service.simpleName)
                    }
                }
            }, arrayOf<Class<*>>(IEventBlackConfigService::class.java))
        }
    }

    init {
        // The base init has already built control, so createService can use it here.
        eventBlackConfigService = createService(IEventBlackConfigService::class.java)
        eventBlackConfigFilterMap = null
        defaultBlackEventConfigList = emptyList()
        registerGateway(this)

        // Unlike filterEvent's one-shot request, this subscription stores every result, even an
        // empty map.
        requestEventBlackConfig(false) { it -> eventBlackConfigFilterMap = it }

    }
}
