/*
 * Gives unit tests two helpers: one passes a module's TrackContext config to a callback as a
 * string, the other closes that module's track database IO.
 */
package com.heytap.nearx.track.internal.common

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.storage.TrackDbManager

/**
 * @Description: 仅供UT测试使用
 *
 */
object TestOnlyUtil {
    fun getTrackContextConfig(moduleId: Long, callback: (String) -> Unit) {
        TrackContext.get(moduleId).getConfig {
            callback.invoke(it.toString())
        }
    }

    fun closeDb(moduleId: Long) {
        TrackDbManager.instance.getModuleTrackDbIO(moduleId).close()
    }
}
