/*
 * Looks up a view and operation pair in a cloud-delivered allow list for one module and reports
 * the matching event info. On construction it registers itself and subscribes continuously,
 * caching the list as a map keyed by viewId_operationId. filter answers from the cache when
 * present, otherwise it requests once and caches only a non-empty result. The observer gets an
 * EventInfo from the matching entry, or null.
 */
package com.heytap.nearx.track.internal.cloudctrl

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.track.internal.cloudctrl.dao.IWhiteListService
import com.heytap.nearx.track.internal.cloudctrl.dao.WhiteListEntity
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.utils.AllowEventFilter

import java.net.UnknownServiceException

internal class VisualWhiteEventRuleService(
    private val moduleId: Long
) : BaseControlService("compass_%s".format(moduleId), createTrackConfigParser(moduleId)) {
    companion object {
        private const val TAG = "VisualWhiteEventRuleService"

        @JvmStatic
        private fun createTrackConfigParser(moduleId: Long) = TrackConfigParser(
            object : ConfigParser {
                override fun configInfo(service: Class<*>): Pair<String, Int> {
                    return when (service) {
                        // Only IWhiteListService is mapped, e.g. moduleId 7 gives BUSINESS_7_WHITE
                        // with -1; any other class throws.
                        IWhiteListService::class.java -> "BUSINESS_${moduleId}_WHITE" to -1
                        else -> throw UnknownServiceException("Unknown service ${service.simpleName}")
                    }
                }
            },
            arrayOf<Class<*>>(IWhiteListService::class.java)
        )
    }

    /**
     * Declared above init, so Kotlin's top-to-bottom initialization sets it before init
     * subscribes.
     */
    private val whiteListService = createService(IWhiteListService::class.java)
    private var eventConfigFilterMap: Map<String, WhiteListEntity>? = null

    private fun requestEventConfig(
        isSubscribeOnce: Boolean = true,
        callback: (Map<String, WhiteListEntity>) -> Unit
    ) {
        val observable = whiteListService.getWhiteConfig(emptyMap())
            .subscribeOn(Scheduler.io())
        // true serves a single on-demand lookup; false, used by init, keeps receiving updates.
        if (isSubscribeOnce) observable.subscribeOnce { eventConfigList ->
            dealEventConfig(eventConfigList, callback)
        } else {
            observable.subscribe { eventConfigList ->
                dealEventConfig(eventConfigList, callback)
            }
        }
    }

    private fun dealEventConfig(
        eventConfigList: List<WhiteListEntity>,
        callback: (Map<String, WhiteListEntity>) -> Unit
    ) {
        logger.d(TAG, "dealEventConfig result=[$eventConfigList]")
        val map = mutableMapOf<String, WhiteListEntity>()
        // Duplicate viewId_operationId keys keep the last entry.
        eventConfigList.forEach { config ->
            map["${config.viewId}_${config.operationId}"] = config
        }
        callback.invoke(map)
    }

    init {
        BaseControlService.registerGateway(this)
        // Every delivery replaces the cache, an empty one too.
        requestEventConfig(false) {
            eventConfigFilterMap = it
        }
    }

    internal fun filter(viewId: String, operationId: String, observer: TimeoutObserver<AllowEventFilter.EventInfo?>) {
        logger.d(TAG, "filter event  viewID=[$viewId]  operationId = [$operationId]")
        // Empty ids answer null right away, before any checkUpdate call.
        if (viewId.isEmpty() || operationId.isEmpty()) {
            observer.call(null)
            return
        }
        //使用云控的方式 需要执行这个方法，进行配置下发的 检查更新；
        checkUpdate()
        // Local copy so the check and the lookup see the same map.
        val eventConfigFilterMap = eventConfigFilterMap
        val viewAndOperatorId = "${viewId}_${operationId}"
        if (eventConfigFilterMap != null) {
            filterEventInternal(
                viewAndOperatorId,
                eventConfigFilterMap,
                observer
            )
        } else {
            requestEventConfig {
                // Empty results are not cached, so a later call requests again.
                if (it.isNotEmpty()) {
                    this.eventConfigFilterMap = it
                }
                filterEventInternal(viewAndOperatorId, it, observer)
            }
        }
    }

    private fun filterEventInternal(
        eventKey: String,
        map: Map<String, WhiteListEntity>,
        observer: TimeoutObserver<AllowEventFilter.EventInfo?>
    ) {
        // e.g. viewId home and operationId tap look up home_tap; a hit sends the entry's eventId,
        // eventType and extend, and a miss sends null.
        map[eventKey]?.let {
            observer.sendData(AllowEventFilter.EventInfo(it.eventId, it.eventType, it.extend))
        } ?: observer.sendData(null)
    }
}
