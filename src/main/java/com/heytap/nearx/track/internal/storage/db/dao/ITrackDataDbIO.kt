/*
 * Declares storage operations on tracked event beans and account records, handing results back
 * through callbacks whose Int or list arguments are nullable rather than returning them directly.
 */
package com.heytap.nearx.track.internal.storage.db.dao

import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.TrackAccountData

interface ITrackDataDbIO {
    fun insertTrackMetaBeanList(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)? = null)
    fun removeTrackMetaBeanList(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)? = null)
    /**
     * clazz fixes the element type of the list passed to callBack, and this callback is required,
     * unlike those of the write operations.
     */
    fun <T : ITrackMetaBean> queryTrackMetaBeanList(
        startIndex: Long,
        limit: Int,
        clazz: Class<T>,
        callBack: ((List<T>?) -> Unit)
    )

    fun clearOverdueData(overdueTime: Long, callBack: ((Int?) -> Unit)? = null)
    fun clearOverdueNotCoreData(overdueTime: Long, callBack: ((Int?) -> Unit)? = null)
    fun updateUploadtryCount(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)? = null)
    fun takeoutAccountToUpload(limit: Int, callBack: ((List<TrackAccountData>?) -> Unit))
    fun insertOrUpdateAccount(trackAccountData: TrackAccountData)
    fun close()
}
