package com.heytap.nearx.track

/**
 * What the host app tells the SDK about itself and the user: ids, area and region.
 */
interface ApkBuildInfo {
    val clientId: String
    val localIdFromSD: String?
    val areaCode: TrackAreaCode
    val region: String
    val SSOID: String?
    val openId: OpenId?
}
