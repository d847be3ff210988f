package com.heytap.nearx.track.internal.db

import com.heytap.nearx.visulization_assist.TrackField
import com.heytap.nearx.visulization_assist.TrackSerializable

/**
 * An exception recorded for a module, sent as the exception event's fields.
 */
class ExceptionEntity(
    val moduleId: Long = 0L,
    @TrackField("\$exception") val exception: String = "",
    @TrackField("\$moduleVersion") val moduleVersion: String = "",
    @TrackField("\$exceptionTime") val time: Long = System.currentTimeMillis()
) : TrackSerializable
