package com.heytap.nearx.track

import com.heytap.nearx.visulization_assist.TrackSerializable

/**
 * Decides which uncaught exceptions a module records, and what it adds to them.
 */
interface IExceptionProcess {
    val moduleVersion: String
    val kvProperties: TrackSerializable?
    fun filter(t: Thread, e: Throwable): Boolean
}
