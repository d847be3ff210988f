package com.heytap.nearx.track.internal.utils

/**
 * Lowest level that is logged; LEVEL_NONE logs nothing.
 */
enum class LogLevel { LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE }
