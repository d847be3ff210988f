package com.heytap.nearx.track.event

import android.os.SystemClock
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.dao.IDurationTrack
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.extension.executeIO
import com.heytap.nearx.track.internal.extension.toStringFormat
import com.heytap.nearx.track.internal.record.TrackBean
import com.heytap.nearx.track.internal.record.TrackRecordManager
import com.heytap.nearx.track.internal.utils.TrackParseUtil
import com.heytap.nearx.visulization_assist.TrackSerializable
import org.json.JSONObject

/**
 * A builder for event tracking, the event which has a duration between two events From the same
 * [eventType] and [eventId].
 * <p/>
 * The duration value is calculated by this way:
 * ```
 *
 * duration = currentTime - startTime
 *
 * ```
 *
 * @param T The sub class for what the BaseTrack is used.
 *
 */
open class DurationTrackEvent<T : IDurationTrack>(
    private val eventType: String,

    private val eventId: String
) : IDurationTrack {


    private var startTime: Long? = null

    companion object {
        /**
         * Written into the extra data on commit, replacing any value the caller put under the same
         * key.
         */
        const val DURATION = "\$duration"
    }

    private val jsonData = JSONObject()


    /**
     * Add extra info for the track.
     *
     * @param target The extra info you want to filled.
     * @return This event as [T].
     */
    override fun add(target: TrackSerializable): T {
        TrackParseUtil.convertToJsonByTrackField(target, jsonData)
        return this as T
    }


    override fun add(key: String, value: Any?): T {
        jsonData.put(key, value)
        return this as T
    }

    /**
     * Records the start time; calling it again restarts the measurement.
     *
     */
    override fun start(): T {
        // The elapsed clock keeps running through deep sleep and ignores wall-clock changes, so
        // the duration isn't skewed by time adjustments.
        startTime = SystemClock.elapsedRealtime()
        return this as T
    }


    override fun endCommit(context: TrackContext) {
        // The payload string is built now, under the lock, so later add() calls can't change what
        // this commit uploads.
        val data = synchronized(jsonData) {
            jsonData.put(DURATION, getDuration()).toStringFormat()
        }

        executeIO {
            // The event time is the NTP time at commit, not at start.
            NtpHelper.getTimeAsync {
                TrackRecordManager.track(
                    context,
                    TrackBean(eventType, eventId, it, data)
                )
            }
        }

    }


    private fun getDuration(): Long {
        // Without a prior start() the duration is 0.
        return startTime?.let {
            SystemClock.elapsedRealtime() - it
        } ?: run { 0 }

    }
}
