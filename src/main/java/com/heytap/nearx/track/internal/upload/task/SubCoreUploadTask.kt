/*
 * Uploads this module's TrackCoreWifiBean rows with the shared batch flow, but only when the base
 * upload check passes and the device is on Wi-Fi.
 */
package com.heytap.nearx.track.internal.upload.task

import com.heytap.nearx.track.internal.storage.data.TrackCoreWifiBean
import com.heytap.nearx.track.internal.upload.task.dao.BaseUploadTask
import com.heytap.nearx.track.internal.utils.NetworkUtil

class SubCoreUploadTask(moduleId: Long) : BaseUploadTask<TrackCoreWifiBean>(moduleId) {
    override fun getClassType(): Class<TrackCoreWifiBean> = TrackCoreWifiBean::class.java

    override fun isCanUpload() = super.isCanUpload() && NetworkUtil.isWifiNetwork(context)
}
