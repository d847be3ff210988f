package com.heytap.nearx.track.internal.storage.data

/**
 * A stored event. Each level has its own table (one bean class per level); _id is the row id.
 */
interface ITrackMetaBean {
    var _id: Long
    var eventType: String
    var eventId: String
    var eventTime: Long
    var eventCount: Long
    var appVersion: String
    var access: String
    var sequenceId: String
    var uploadTryCount: Int
    var sessionId: String
    var eventInfo: String
    var eventExtField: String
}
