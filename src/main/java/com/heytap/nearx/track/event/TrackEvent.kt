/*
 * Builds one tracking event by merging properties into a single JSON object through chained add
 * calls; commit moves to an IO thread, waits for network-synced time, then hands type, id, time
 * and serialized JSON to TrackRecordManager as a TrackBean.
 */
package com.heytap.nearx.track.event

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.dao.ITrack
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.extension.executeIO
import com.heytap.nearx.track.internal.extension.toStringFormat
import com.heytap.nearx.track.internal.record.TrackBean
import com.heytap.nearx.track.internal.record.TrackRecordManager
import com.heytap.nearx.track.internal.utils.TrackParseUtil
import com.heytap.nearx.visulization_assist.TrackSerializable
import org.json.JSONObject

internal class TrackEvent<T : ITrack>(
    val eventType: String,
    val eventId: String
) : ITrack {
    private val jsonData: JSONObject = JSONObject()

    override fun add(target: TrackSerializable): T {
        TrackParseUtil.convertToJsonByTrackField(target, jsonData)
        return this as T
    }

    override fun add(key: String, value: Any?): T {
        // Null values are skipped, so the key is left out of the JSON rather than stored as null.
        value?.let {
            jsonData.put(key, it)
        }
        return this as T
    }

    override fun commit(context: TrackContext) {
        executeIO {
            // The JSON is serialized only when this time callback fires, not when commit is
            // called.
            NtpHelper.getTimeAsync { ntpTime ->
                TrackRecordManager.track(
                    context, TrackBean(
                        eventType, eventId, ntpTime, jsonData.toStringFormat()
                    )
                )
            }
        }
    }
}
