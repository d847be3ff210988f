package com.heytap.nearx.track.internal.storage.data

import com.heytap.baselib.database.annotation.DbFiled
import com.heytap.nearx.visulization_assist.TrackField
import com.heytap.nearx.visulization_assist.TrackSerializable

/**
 * Upload statistics of one time range, later sent as the account event.
 */
data class TrackAccountData(
    var _id: Long = 0,
    @DbFiled("start_time") @TrackField("\$startTime") var startTime: Long = 0,
    @DbFiled("end_time") @TrackField("\$endTime") var endTime: Long = 0,
    @DbFiled("post_count") @TrackField("\$postCount") var postCount: Long = 0,
    @DbFiled("success_request_count") @TrackField("\$successRequestCount") var successRequestCount: Long = 0,
    @DbFiled("fail_request_count") @TrackField("\$failRequestCount") var failRequestCount: Long = 0,
    @DbFiled("fail_request_reason") @TrackField("\$failRequestReason") var failRequestReason: String? = ""
) : TrackSerializable
