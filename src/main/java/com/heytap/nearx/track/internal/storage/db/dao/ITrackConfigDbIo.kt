/*
 * Declares storage access for module configs and module id records, returning query results
 * through callbacks whose arguments are nullable instead of as return values.
 */
package com.heytap.nearx.track.internal.storage.db.dao

import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData

interface ITrackConfigDbIo {
    fun insertOrUpdateModuleConfig(config: ModuleConfig, callBack: (() -> Unit)?)
    fun queryModuleConfig(moduleId: Long, callBack: ((ModuleConfig?) -> Unit)?)
    fun insertOrUpdateModuleIdData(idData: ModuleIdData, callBack: (() -> Unit)? = null)
    /**
     * Unlike the other methods here, this callback is required and cannot be null.
     */
    fun queryModuleIds(callBack: ((Set<Long>?) -> Unit))
}
