/*
 * Acts as a config store that keeps nothing. Writes fire their callback at once on the caller's
 * thread, and queries report null, so callers follow their normal completion path without a
 * database.
 */
package com.heytap.nearx.track.internal.storage.db

import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData
import com.heytap.nearx.track.internal.storage.db.dao.ITrackConfigDbIo

internal class EmptyTrackConfigDbIo : ITrackConfigDbIo {
    companion object {
        val instance by lazy { EmptyTrackConfigDbIo() }
    }
    override fun insertOrUpdateModuleConfig(config: ModuleConfig, callBack: (() -> Unit)?) {
        callBack?.invoke()
    }

    override fun queryModuleConfig(moduleId: Long, callBack: ((ModuleConfig?) -> Unit)?) {
        callBack?.invoke(null)
    }

    override fun insertOrUpdateModuleIdData(idData: ModuleIdData, callBack: (() -> Unit)?) {
        callBack?.invoke()
    }

    /**
     * This callback is non-null, so it is always invoked, with null.
     */
    override fun queryModuleIds(callBack: (Set<Long>?) -> Unit) {
        callBack.invoke(null)
    }
}
