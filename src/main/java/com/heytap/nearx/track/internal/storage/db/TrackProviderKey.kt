/*
 * Builds the two provider authorities and content URIs from the host package name, and holds the
 * string keys shared by the request side and the provider side.
 */
package com.heytap.nearx.track.internal.storage.db

import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper

internal object TrackProviderKey {
    /**
     * The values are computed lazily, so GlobalConfigHelper.application must be set before first
     * access.
     */
    val ConfigProviderURI: String by lazy { "content://$ConfigProviderName" }

    val DataProviderURI: String by lazy { "content://$DataProviderName" }

    internal val ConfigProviderName: String by lazy { GlobalConfigHelper.application.packageName + ".Track.ConfigProvider" }

    internal val DataProviderName: String by lazy {
        GlobalConfigHelper.application.packageName + ".Track.DataProvider"
    }

    const val CallBackID: String = "callbackID"
    const val TrackNum: String = "TrackNum"
    const val IsContainRealtime: String = "isContainRealtime"
    //TrackConfigDbProcessIoProxy
    const val MODULECONFIG: String = "ModuleConfig"
    const val SET: String = "Set"
    const val INT: String = "Int"
    const val UNKNOWN: String = "unknown"
    const val StartUpload: String = "startUpload"
}
