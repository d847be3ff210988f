/*
 * Uploads this module's TrackRealTimeBean rows with the shared batch flow, requiring the base
 * upload check to pass and any network connection to be present.
 */
package com.heytap.nearx.track.internal.upload.task

import com.heytap.nearx.track.internal.storage.data.TrackRealTimeBean
import com.heytap.nearx.track.internal.upload.task.dao.BaseUploadTask
import com.heytap.nearx.track.internal.utils.NetworkUtil

class RealtimeUploadTask(moduleId: Long) : BaseUploadTask<TrackRealTimeBean>(moduleId) {
    override fun getClassType(): Class<TrackRealTimeBean> {
        return TrackRealTimeBean::class.java
    }

    override fun isCanUpload(): Boolean {
        return super.isCanUpload() && NetworkUtil.isNetworkConnected(context)
    }
}
