package com.heytap.nearx.track.internal.utils.device

import android.content.pm.PackageManager
import android.os.Build
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import org.json.JSONObject

/**
 * On a TV device the upload head carries the device type and version.
 */
internal class TVPlugin {
    val isNeedTVPlugin: Boolean by lazy {
        GlobalConfigHelper.application.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun initJson(json: JSONObject) {
        json.put(Constants.HeadFields.DEVICE_TYPE, "tv")
        json.put(Constants.HeadFields.DEVICE_VERSION, Build.DISPLAY)
    }
}
