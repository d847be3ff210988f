package com.heytap.nearx.track.internal.autoevent

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.content.SessionIdHelper
import com.heytap.nearx.track.internal.storage.SharePreHelper

/**
 * Keeps the session that went to the background, so that the next session can report how it
 * ended.
 */
internal object AppExitReasonHelper {
    private const val KEY_SESSION_ID = "exit_session_id"
    private const val KEY_TIME = "exit_time"

    val isHaveExitEvent: Boolean
        get() = SharePreHelper.getTrackSp().getString(KEY_SESSION_ID, null) != null

    val exitSessionID: String?
        get() = SharePreHelper.getTrackSp().getString(KEY_SESSION_ID, null)

    val exitTime: Long
        get() = SharePreHelper.getTrackSp().getLong(KEY_TIME, 0L)

    /** The system's reason for the app's last process exit, where the system keeps one. */
    val exitReason: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val manager = GlobalConfigHelper.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            manager.getHistoricalProcessExitReasons(GlobalConfigHelper.application.packageName, 0, 1)
                .firstOrNull()?.reason ?: 0
        } else 0

    fun recordSessionIDAndTime() {
        SharePreHelper.getTrackSp().apply(KEY_SESSION_ID, SessionIdHelper.sessionId)
        SharePreHelper.getTrackSp().apply(KEY_TIME, System.currentTimeMillis())
    }

    fun cleanSessionIDAndTime() {
        SharePreHelper.getTrackSp().removeKey(KEY_SESSION_ID)
        SharePreHelper.getTrackSp().removeKey(KEY_TIME)
    }
}
