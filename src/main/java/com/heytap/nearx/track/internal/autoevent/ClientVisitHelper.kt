/*
 * Detects session starts from activity pause and resume timing and reports client exit and client
 * start events. onPaused stores the pause time and screen name; the next onResumed compares the
 * gap with the configured background time and, when it is long enough, renews the session id,
 * clears overdue data, reports any pending exit event, then reports a start event naming the
 * previous and current screens. onGoBackground records the session data that the exit event later
 * reads.
 */
package com.heytap.nearx.track.internal.autoevent

import android.app.Activity
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.TrackEvent
import com.heytap.nearx.track.event.dao.ITrack
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.OverdueDataHelper
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.content.SessionIdHelper
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.utils.name
import com.heytap.nearx.track.internal.utils.screenProperties
import com.heytap.nearx.visulization_assist.TrackSerializable
import kotlin.math.abs

internal object ClientVisitHelper {

    private const val TAG = "ClientVisitHelper"

    /**
     * Shared by all activities, so the gap runs from the last pause in any activity to the next
     * resume.
     */
    private var startTime = 0L
    private var endTime = 0L
    private var previousScreen: String? = null

    fun onResumed(activity: Activity) {
        startTime = System.currentTimeMillis()
        // endTime starts at 0, so on the first resume the gap is the whole current time. With
        // backgroundTime 30000, a pause at 100000 and resume at 125000 gives 25000 and keeps the
        // session; a resume at 140000 starts a new one.
        if (abs(startTime - endTime) >= GlobalConfigHelper.backgroundTime) {
            //更新sessionId
            SessionIdHelper.updateSessionId()
            OverdueDataHelper.clearOverdueData()
            // The exit event is sent only when exit data was recorded and a main context exists.
            if (AppExitReasonHelper.isHaveExitEvent) {
                TrackContext.getMain()?.let { context ->
                    logger.d(
                        TAG,
                        "client exit, create a track event"
                    )


                    TrackEvent<ITrack>(Constants.DefaultEvent.EVENT_TYPE, Constants.DefaultEvent.EVENT_ID_CLIENT_EXIT)
                        .add("\$backgroundSessionId", AppExitReasonHelper.exitSessionID)
                        .add("\$backgroundSessionTime", AppExitReasonHelper.exitTime)
                        .add("\$ExitReaSon", AppExitReasonHelper.exitReason)
                        .commit(context)

                }
            }
            val context = TrackContext.getMain()

            context?.let {
                var currentScreen: String? = activity.name
                val kvProperties: TrackSerializable? = activity.screenProperties
                //上报
                logger.d(
                    TAG,
                    "client start, start a track event, currentScreen=[$currentScreen]"
                )

                //上报
                val trackEvent =
                    TrackEvent<ITrack>(Constants.DefaultEvent.EVENT_TYPE, Constants.DefaultEvent.EVENT_ID_CLIENT_START)
                        .add("\$previousScreen", previousScreen)
                        .add("\$currentScreen", currentScreen)
                // Screen properties, when present, are merged into the same start event before
                // committing.
                kvProperties?.let { trackEvent.add(it) }
                trackEvent.commit(context)
            }
        }
        // Runs on every resume, whether or not the threshold was crossed.
        AppExitReasonHelper.cleanSessionIDAndTime()
    }

    fun onPaused(activity: Activity) {
        endTime = System.currentTimeMillis()
        previousScreen = activity.name
    }

    /**
     * the client is in background
     */
    fun onGoBackground() {
        AppExitReasonHelper.recordSessionIDAndTime()
    }

}
