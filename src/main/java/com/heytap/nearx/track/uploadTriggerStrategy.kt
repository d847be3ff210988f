package com.heytap.nearx.track

/**
 * The host's own upload thresholds: time (ms) and count.
 */
class uploadTriggerStrategy(val intervalTime: Long, val intervalCount: Int)
