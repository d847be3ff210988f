/*
 * Acts as the AreaHost that supplies the cloud-config update URL for the region in the build info.
 * The area code is mapped once, at object initialization, from TrackAreaCode to the cloud config's
 * AreaCode, with CN for any other value. In the TEST environment, getConfigUpdateUrl replaces the
 * regional URL with the test server's checkUpdate path.
 */
package com.heytap.nearx.track

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.areaUrl
import com.heytap.nearx.track.internal.common.TrackEnv
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.printLogForAnalysis

/**
 * @Desc 区域Host管理段
 *
 */
public object TrackAreaManager : AreaHost {

    val areaCode: AreaCode

    /**
     * Runs once per process, so areaCode keeps its first mapping; getTrackAreaCode, by contrast,
     * reads the build info on each call.
     */
    init {
        areaCode = when (getTrackAreaCode()) {
            TrackAreaCode.CN -> AreaCode.CN
            TrackAreaCode.SEA -> AreaCode.SEA
            TrackAreaCode.EU -> AreaCode.EU
            TrackAreaCode.SA -> AreaCode.SA
            else -> AreaCode.CN
        }
    }

    override fun onAttach(cloudConfig: CloudConfigCtrl) {
    }

    fun getTrackAreaCode(): TrackAreaCode {
        return GlobalConfigHelper.apkBuildInfo.areaCode
    }

    override fun getConfigUpdateUrl(): String {
        var configUrl = areaUrl(areaCode)
        if (GlobalConfigHelper.env == TrackEnv.TEST) {
            // If TestEnv throws, the regional URL from areaUrl is kept.
            try {
                configUrl = "${TestEnv.cloudConfigUrl()}/v2/checkUpdate"
            } catch (e: Exception) {
                //doNothing
            }

        }

        "CloudConfig Request Url is $configUrl".printLogForAnalysis("RequestNet")
        return configUrl
    }

}
