/*
 * Implements the track data store as a no-op: nothing is stored or deleted, and every callback
 * fires synchronously before the call returns. Count callbacks receive 0 and list queries receive
 * null, so callers see empty results.
 */
package com.heytap.nearx.track.internal.storage.db

import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.TrackAccountData
import com.heytap.nearx.track.internal.storage.db.dao.ITrackDataDbIO

internal class EmptyTrackDataDbIO : ITrackDataDbIO {
    companion object {
        val instance by lazy { EmptyTrackDataDbIO() }
    }
    /**
     * Nothing is held open, so closing does nothing.
     */
    override fun close() {
    }

    /**
     * Account data is dropped, and there is no callback to notify.
     */
    override fun insertOrUpdateAccount(trackAccountData: TrackAccountData) {
    }

    override fun insertTrackMetaBeanList(
        beanList: List<ITrackMetaBean>,
        callBack: ((Int?) -> Unit)?
    ) {
        callBack?.invoke(0)
    }

    override fun removeTrackMetaBeanList(
        beanList: List<ITrackMetaBean>,
        callBack: ((Int?) -> Unit)?
    ) {
        callBack?.invoke(0)
    }

    override fun updateUploadtryCount(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)?) {
        callBack?.invoke(0)
    }

    /**
     * Ignores the paging arguments and class. The non-null callback always gets null rather than
     * an empty list.
     */
    override fun <T : ITrackMetaBean> queryTrackMetaBeanList(
        startIndex: Long,
        limit: Int,
        clazz: Class<T>,
        callBack: (List<T>?) -> Unit
    ) {
        callBack.invoke(null)
    }

    override fun clearOverdueNotCoreData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {
        callBack?.invoke(0)
    }

    override fun clearOverdueData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {
        callBack?.invoke(0)
    }

    override fun takeoutAccountToUpload(limit: Int, callBack: (List<TrackAccountData>?) -> Unit) {
        callBack.invoke(null)
    }

}
