/*
 * Uploads this module's TrackCoreAllNetBean rows through the shared batch flow, allowing it on any
 * connected network once the base upload check passes.
 */
package com.heytap.nearx.track.internal.upload.task

import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean
import com.heytap.nearx.track.internal.upload.task.dao.BaseUploadTask
import com.heytap.nearx.track.internal.utils.NetworkUtil

class CoreUploadTask(moduleId: Long) : BaseUploadTask<TrackCoreAllNetBean>(moduleId) {

    override fun getClassType(): Class<TrackCoreAllNetBean> = TrackCoreAllNetBean::class.java

    override fun isCanUpload() = super.isCanUpload() && NetworkUtil.isNetworkConnected(context)
}
