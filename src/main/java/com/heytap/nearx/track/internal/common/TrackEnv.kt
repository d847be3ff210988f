package com.heytap.nearx.track.internal.common

/**
 * Upload environment: RELEASE hosts, or the TEST ones.
 */
enum class TrackEnv { RELEASE, TEST }
