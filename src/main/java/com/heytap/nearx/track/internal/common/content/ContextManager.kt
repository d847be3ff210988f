/*
 * Keeps one TrackContext per module id, creating it on first request and recording the id in the
 * config database. It also hands module config and the stored id set to callers through callbacks.
 * Lookups read the concurrent map without locking, and only creation is synchronized. One shared
 * instance is created lazily.
 */
package com.heytap.nearx.track.internal.common.content

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData

import java.util.concurrent.ConcurrentHashMap

class ContextManager {

    private val trackContextMap: ConcurrentHashMap<Long, TrackContext> = ConcurrentHashMap()

    internal fun getTrackContext(moduleId: Long): TrackContext {
        return trackContextMap[moduleId] ?: generateTrackContext(moduleId)
    }

    internal fun getTrackContextConfig(moduleId: Long, callback: ((ModuleConfig?) -> Unit)) {
        getTrackContext(moduleId).getConfig {
            callback.invoke(it)
        }
    }

    internal fun getTrackModuleIdList(callback: ((Set<Long>?) -> Unit)) {
        TrackDbManager.instance.getTrackConfigDbIo().queryModuleIds {
            callback.invoke(it)
        }
    }

    /**
     * The map is checked again under the lock because two threads can both miss in
     * getTrackContext. This keeps one context and one database insert per id.
     */
    @Synchronized
    private fun generateTrackContext(moduleId: Long): TrackContext {
        if (trackContextMap[moduleId] == null) {
            trackContextMap.putIfAbsent(moduleId, TrackContext(moduleId))
            TrackDbManager.instance.getTrackConfigDbIo().insertOrUpdateModuleIdData(ModuleIdData(moduleId = moduleId))
        }
        return trackContextMap[moduleId]!!
    }

    internal fun dropOverDueModuleId() {

    }

    companion object {
        val instance: ContextManager by lazy { ContextManager() }
    }


}
