/*
 * Purges stored track data with two separate throttles. clearNotCoreData runs at most once per two
 * hours. It uses the boot-relative clock and keeps its last run time only in memory.
 * clearOverdueData runs at most once per week by wall-clock time, and its last run time is kept in
 * shared preferences, so it survives process restarts.
 */
package com.heytap.nearx.track.internal.common

import android.os.SystemClock
import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService
import com.heytap.nearx.track.internal.common.Constants.AutoTestTag
import com.heytap.nearx.track.internal.common.content.ContextManager
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.SharePreHelper
import com.heytap.nearx.track.internal.storage.TrackDbManager
import kotlin.math.abs

internal object OverdueDataHelper {

  private var lastCheckOverdueTime = -1L
  private var lastCheckNotCoreTime = 0L
  /**
   * 2*60*60*1000 = 7,200,000 ms, the same span as Constants.Time.TIME_2_HOUR.
   */
  private const val CHECK_NOT_CORE_INTERVAL = 2 * 60 * 60 * 1000L

  fun clearNotCoreData(moduleId: Long, callback: () -> Unit) {
    val currentTime = SystemClock.elapsedRealtime()
    // The last run time starts at 0, so the first clear needs the device to have been up for two
    // hours; 30 minutes after boot, this branch is skipped and the callback just runs.
    if (currentTime - lastCheckNotCoreTime >= CHECK_NOT_CORE_INTERVAL) {
      lastCheckNotCoreTime = currentTime
      val timeout = SDKConfigService.instance.clearNotCoreTimeout
      TrackDbManager.instance.getModuleTrackDbIO(moduleId)
          .clearOverdueNotCoreData(timeout) {
            "moduleId=[$moduleId], size=[$it]".printLogForAnalysis(AutoTestTag.CLEAR_NOT_CORE_DATA)
            // The callback is reached in both branches; here it runs only from within the database
            // clear's completion.
            callback.invoke()
          }
    } else {
      callback.invoke()
    }
  }

  fun clearOverdueData() {
    //清除过期数据
    if (lastCheckOverdueTime == -1L) {
      lastCheckOverdueTime =
          SharePreHelper.getTrackSp().getLong("last_check_overdue_time", 0)
    }
    val currentTime = System.currentTimeMillis()
    // abs lets a clock moved backwards by more than a week also trigger a clear.
    if (abs(currentTime - lastCheckOverdueTime) >= Constants.Time.TIME_1_WEEK) {
      // Recorded before clearing starts, so the next attempt waits a full week whatever the clear
      // does.
      lastCheckOverdueTime = currentTime
      SharePreHelper.getTrackSp().apply("last_check_overdue_time",
          currentTime)
      // expirationDate is counted in days; a value of 7 gives 604,800,000 ms.
      val timeout = SDKConfigService.instance.expirationDate * Constants.Time.TIME_1_DAY
      // A null module list clears nothing; otherwise each module's database is cleared with the
      // same timeout.
      ContextManager.instance.getTrackModuleIdList { moduleIdList ->
        moduleIdList?.forEach { moduleId ->
          TrackDbManager.instance.getModuleTrackDbIO(moduleId).clearOverdueData(timeout) {
            "moduleId=[$moduleId], size=[$it]".printLogForAnalysis(AutoTestTag.CLEAR_DATA)
          }
        }
      }
    }
  }
}
