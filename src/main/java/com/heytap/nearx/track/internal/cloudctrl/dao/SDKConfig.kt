package com.heytap.nearx.track.internal.cloudctrl.dao

/**
 * The SDK settings, filled from the cloud's key/value list (keys are the field names). Zero or
 * empty means unset.
 */
data class SDKConfig(
    var uploadHost: String = "",
    var uploadIntervalTime: Long = 0,
    var uploadIntervalCount: Int = 0,
    var accumulateIntervalTime: Long = 0,
    var accumulateIntervalCount: Int = 0,
    var clearNotCoreTimeout: Int = 0,
    var accountIntervalTime: Long = 0,
    var troubleMsg: String = "",
    var cwrTimeout: Long = 0,
    var expirationDate: Int = 0,
    var secretKey: String = "",
    var secretKeyID: Long = 0
)
