package com.heytap.nearx.track.internal.record

import com.heytap.nearx.track.internal.cloudctrl.EventLevel
import com.heytap.nearx.track.internal.common.content.SessionIdHelper
import java.util.UUID

/**
 * @Description 打点数据Bean
 **/
data class TrackBean(
    val eventType: String,
    val eventId: String,
    val eventTime:Long,
    val eventInfo:String,
    val eventCount:Long = 1,
    val sessionId: String = SessionIdHelper.sessionId,//确保打点的时候已经有sessionId生成
    var eventLevel:EventLevel = EventLevel.CORE_DATA, //事件等级：实时>核心数据（不走wifi） >核心数据（走wifi）>非核心数据
    val sequenceId:String = UUID.randomUUID().toString()
)
