/*
 * Event builders for one module. NearxTrack wraps a plain TrackEvent and forwards add and commit
 * to it. The accumulate and duration builders subclass the shared event classes and pass
 * themselves as the type parameter, so inherited chained calls return the builder's own type. Each
 * builder is created only through obtain.
 */
package com.heytap.nearx.track.api.gen.flutter_plugin_nearx_tracking

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.AccumulateTrackEvent
import com.heytap.nearx.track.event.DurationTrackEvent
import com.heytap.nearx.track.event.TrackEvent
import com.heytap.nearx.track.event.dao.ITrack

/**
 * Event builders of the flutter_plugin_nearx_tracking module.
 */
object TrackApi_3501 {

    class NearxTrack private constructor(private val event: TrackEvent<ITrack>) {
        /**
         * Returns the same builder so calls chain, as in obtain(type, id).add("a", 1).add("b",
         * "x").commit(context).
         */
        fun add(key: String, value: Any?): NearxTrack = apply { event.add(key, value) }

        fun commit(context: TrackContext) = event.commit(context)

        companion object {
            @JvmStatic
            fun obtain(eventType: String, eventId: String) = NearxTrack(TrackEvent(eventType, eventId))
        }
    }

    class NearxAccumulateTrack private constructor(eventType: String, eventId: String) :
        AccumulateTrackEvent<NearxAccumulateTrack>(eventType, eventId) {
        companion object {
            @JvmStatic
            fun obtain(eventType: String, eventId: String) = NearxAccumulateTrack(eventType, eventId)
        }
    }

    class NearxDurationTrack private constructor(eventType: String, eventId: String) :
        DurationTrackEvent<NearxDurationTrack>(eventType, eventId) {
        companion object {
            @JvmStatic
            fun obtain(eventType: String, eventId: String) = NearxDurationTrack(eventType, eventId)
        }
    }
}
