/*
 * Declares the chainable builder TrackEvent implements: add overloads return an ITrack, and commit
 * takes a TrackContext.
 */
package com.heytap.nearx.track.event.dao

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.visulization_assist.TrackSerializable

interface ITrack {

    fun add(key: String, value: Any?): ITrack

    fun add(target: TrackSerializable): ITrack

    fun commit(context: TrackContext)
}
