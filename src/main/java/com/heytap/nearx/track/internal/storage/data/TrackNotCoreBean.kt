package com.heytap.nearx.track.internal.storage.data

import com.heytap.baselib.database.annotation.DbFiled

/**
 * Table of non-core events, sent on Wi-Fi.
 */
data class TrackNotCoreBean(
    override var _id: Long = 0,
    @DbFiled("event_type") override var eventType: String = "",
    @DbFiled("event_id") override var eventId: String = "",
    @DbFiled("event_time") override var eventTime: Long = 0,
    @DbFiled("event_count") override var eventCount: Long = 1,
    @DbFiled("app_version") override var appVersion: String = "",
    @DbFiled("access") override var access: String = "",
    @DbFiled("sequence_id") override var sequenceId: String = "",
    @DbFiled("upload_try_count") override var uploadTryCount: Int = 0,
    @DbFiled("session_id") override var sessionId: String = "",
    @DbFiled("event_info") override var eventInfo: String = "",
    @DbFiled("event_ext_field") override var eventExtField: String = ""
) : ITrackMetaBean
