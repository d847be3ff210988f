/*
 * Forwards a view and operation pair to the context's visual white-list event rule service, which
 * reports the matching EventInfo, or null, through a timeout observer.
 */
package com.heytap.nearx.track.internal.utils

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.common.TimeoutObserver

class AllowEventFilter {

    data class EventInfo(
            val eventId: String,
            val eventType: String,
            val extend: String)

    fun filter(context: TrackContext, viewId: String, operationId: String, observer: TimeoutObserver<EventInfo?>) {
        context.visualWhiteEventRuleService.filter(viewId, operationId, observer)
    }
}
