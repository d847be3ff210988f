/*
 * Declares a chainable builder: both add overloads and start return an IDurationTrack, while
 * endCommit takes a TrackContext.
 */
package com.heytap.nearx.track.event.dao

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.visulization_assist.TrackSerializable

interface IDurationTrack {

    fun add(key: String, value: Any?): IDurationTrack

    fun add(target: TrackSerializable): IDurationTrack

    fun start(): IDurationTrack

    fun endCommit(context: TrackContext)
}
