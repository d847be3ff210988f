package com.heytap.nearx.track.internal.cloudctrl

import com.heytap.nearx.cloudconfig.api.INetworkCallback
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.isCtaOpen
import com.heytap.nearx.track.internal.utils.NetworkUtil

/**
 * Config fetches follow the same rule as uploads: network requests allowed and a network up.
 */
internal class ControlNetworkCallback : INetworkCallback {
    override fun isNetworkAvailable(): Boolean =
        isCtaOpen && NetworkUtil.isNetworkConnected(GlobalConfigHelper.application)
}
