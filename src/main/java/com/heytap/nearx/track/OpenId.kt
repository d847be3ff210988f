package com.heytap.nearx.track

/**
 * Holder for the device's open identifiers.
 */
data class OpenId(val udid: String?, val vaid: String?, val oaid: String?)
