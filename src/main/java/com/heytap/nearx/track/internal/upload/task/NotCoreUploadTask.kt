/*
 * Uploads TrackNotCoreBean rows only over Wi-Fi, and on finishing runs
 * OverdueDataHelper.clearNotCoreData for the module, calling the base endTask only from inside
 * that call's callback.
 */
package com.heytap.nearx.track.internal.upload.task

import com.heytap.nearx.track.internal.common.OverdueDataHelper
import com.heytap.nearx.track.internal.storage.data.TrackNotCoreBean
import com.heytap.nearx.track.internal.upload.task.dao.BaseUploadTask
import com.heytap.nearx.track.internal.utils.NetworkUtil

class NotCoreUploadTask(moduleId: Long) : BaseUploadTask<TrackNotCoreBean>(moduleId) {

    override fun getClassType() = TrackNotCoreBean::class.java

    override fun isCanUpload() = super.isCanUpload() && NetworkUtil.isWifiNetwork(context)

    override fun endTask() {
        OverdueDataHelper.clearNotCoreData(moduleId) {
            super.endTask()
        }
    }

}
