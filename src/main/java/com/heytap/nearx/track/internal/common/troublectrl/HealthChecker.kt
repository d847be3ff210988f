/*
 * Throttles uploads for one module according to a health level assigned by the server.
 * applyForUpload posts its work to a task queue. If no state is held yet, it fetches one through
 * RequestHelper and caches it in shared preferences. For any level other than HEALTH, it then
 * looks up the trouble config and decides from the elapsed time and two running counters.
 * updateHealthLevel posts to the same queue, and it zeroes both counters whenever it replaces the
 * state.
 */
package com.heytap.nearx.track.internal.common.troublectrl

import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService
import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService.TroubleConfig
import com.heytap.nearx.track.internal.common.JsonContainer
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.common.queuetask.QueueTask.TaskRunnable
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.SharePreHelper
import com.heytap.nearx.track.internal.upload.net.RequestHelper
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ceil
import org.json.JSONObject

/**
 * The instance is bound to one moduleId, which is appended to the preference key so that each
 * module keeps its own cached state.
 */
class HealthChecker(private val moduleId: Long) {

    companion object {

        private const val HEALTH_CHECK_SP_KEY = "health_check_cache_"

        private const val KEY_HEALTH_LEVEL = "health_level"

        private const val KEY_HEALTH_LAST_CHECK_TIME = "lastCheckTime"

        /**
         * A cached state is restored at construction only if its check time is less than two
         * minutes from now.
         */
        private const val HEALTH_CHECK_REQUEST_MIN_TIME = 2 * 60 * 1000L

        /**
         * Upload and request allowances are granted per five-minute slice of time that has passed
         * since the retry interval ended.
         */
        private const val TIME_SLICE = 5 * 60 * 1000L

        private const val TAG = "HealthChecker"
    }

    data class HealthState(
        var healthLevel: HealthLevel,
        var lastCheckTime: Long
    )

    /**
     * Stays null until it is restored from cache, fetched in applyForUpload, or set by
     * updateHealthLevel.
     */
    private var healthState: HealthState? = null

    private val queue: QueueTask = QueueTask()
    /**
     * Running totals of items (postCount) and of requests (requestCount) granted under the current
     * non-HEALTH state; they are reset when updateHealthLevel replaces the state.
     */
    private val postCount = AtomicLong()
    private val requestCount = AtomicLong()

    init {
        // Runs once at construction, so a recent cached state avoids another RequestHelper call on
        // the first upload.
        recoverHealthState()
    }

    private fun recoverHealthState() {
        SharePreHelper.getTrackSp().getString(
            "$HEALTH_CHECK_SP_KEY$moduleId",
            null
        )
            ?.let {
                try {
                    val cacheConfig = JsonContainer.create(it)
                    val lastCheckTime = cacheConfig.getLong(KEY_HEALTH_LAST_CHECK_TIME)
                    // abs() also accepts a stored time that lies in the future, for example after
                    // the clock was moved back.
                    if (abs(System.currentTimeMillis() - lastCheckTime) < HEALTH_CHECK_REQUEST_MIN_TIME) {
                        healthState =
                            HealthState(
                                HealthLevel.getEnum(cacheConfig.getInt(KEY_HEALTH_LEVEL)),
                                lastCheckTime
                            )
                        logger.d(TAG, "recoverHealthState, healthState=[$healthState]")
                    }
                } catch (e: Exception) {
                    // Malformed cache JSON or missing keys are only logged, and healthState stays
                    // null.
                    logger.e(TAG, "setGlobalConfig error=[${e.getStackMsg()}]")
                }
            }

    }

    /**
     * An empty host bypasses throttling and calls back true right away; in every other case the
     * callback runs on the queue, after the state is known.
     */
    fun applyForUpload(uploadCount: Int, uploadHost: String, callback: (Boolean) -> Unit) {
        if (uploadHost.isEmpty()) {
            logger.w(TAG, "applyForUpload, uploadHost is empty, return true")
            callback.invoke(true)
            return
        }
        queue.post(object : TaskRunnable() {
            override fun run() {
                // The fetched result is stored in memory and written to preferences, so a later
                // instance within two minutes can restore it.
                healthState ?: run {
                    RequestHelper.applyForUpload(
                        moduleId,
                        uploadHost
                    )
                        .apply result@{
                            healthState = this
                            logger.d(TAG, "applyForUpload: result=[${healthState.toString()}]")
                            SharePreHelper.getTrackSp().apply(
                                "$HEALTH_CHECK_SP_KEY$moduleId",
                                JSONObject().apply {
                                    put(KEY_HEALTH_LEVEL, this@result.healthLevel.value())
                                    put(KEY_HEALTH_LAST_CHECK_TIME, this@result.lastCheckTime)
                                }.toString()
                            )
                        }

                }
                // Non-null here, because the block above assigns the RequestHelper result whenever
                // the state was missing.
                val state = healthState!!
                if (state.healthLevel != HealthLevel.HEALTH) {
                    SDKConfigService.instance.getTroubleConfig(state.healthLevel,
                        callback = object : TimeoutObserver<TroubleConfig?>() {
                            override fun call(data: TroubleConfig?) {
                                // With no trouble config for this level, the upload is allowed.
                                data ?: run {
                                    callback.invoke(true)
                                    endTask()
                                    return
                                }
                                // Time since the state was checked, compared with
                                // retryTimeInterval and expireTime in the same units as
                                // currentTimeMillis.
                                val absTime = abs(System.currentTimeMillis() - state.lastCheckTime)
                                val canUpload =
                                    if (absTime < data.retryTimeInterval + data.expireTime) {
                                        if (absTime < data.retryTimeInterval) {
                                            "Don't allow upload, moduleId=[$moduleId], troubleConfig=[$data], in retryTimeInterval".printLogForAnalysis(TAG)
                                            false
                                        } else {
                                            // Example: retryTimeInterval 60000 and absTime 420000
                                            // give (360000/300000) = 1.2, which rounds up to 2
                                            // slices; with 100 uploads allowed per slice, auc =
                                            // 200, so postCount 150 plus 60 more is denied.
                                            val ceil =
                                                ceil((absTime - data.retryTimeInterval).toDouble() / TIME_SLICE)
                                                    .toInt()
                                            val auc = ceil * data.allowUploadCountEach5Minute
                                            val arc = ceil * data.allowRequestCountEach5Minute
                                            // The counters grow only when an upload is granted, so
                                            // refused uploads do not use up the allowance.
                                            if (postCount.get() + uploadCount > auc || requestCount.get() + 1 > arc) {
                                                ("Don't allow upload, moduleId=[$moduleId], " +
                                                            "uploadCount=[$uploadCount], troubleConfig=[$data], " +
                                                            "auc=[$auc], arc=[$arc], " +
                                                            "now=[$postCount, $requestCount], " +
                                                            "ceil=[$ceil]").printLogForAnalysis(TAG)
                                                false
                                            } else {
                                                postCount.addAndGet(uploadCount.toLong())
                                                requestCount.addAndGet(1)
                                                true
                                            }
                                        }
                                    } else {
                                        // updateHealthLevel posts a separate task, so the state
                                        // changes after this callback and endTask have run.
                                        val state =
                                            HealthState(HealthLevel.HEALTH, System.currentTimeMillis())
                                        updateHealthLevel(state)
                                        true
                                    }
                                callback.invoke(canUpload)
                                // Every branch calls the callback once and then endTask, including
                                // the branch with a null config.
                                endTask()
                            }
                        })
                } else {
                    callback.invoke(true)
                    endTask()
                }
            }
        })
    }

    /**
     * 更新当前Health状态：
     * 1.当前状态为空，新状态直接赋值
     * 2.与前一状态所处级别不一样时，更新当前状态
     */
    fun updateHealthLevel(state: HealthState) {
        queue.post(object : TaskRunnable() {
            override fun run() {
                val currentState = healthState
                // The first state is taken without a config lookup.
                if (null == currentState) {
                    healthState = state
                    endTask()
                    return
                }
                val isNotSameType = currentState.healthLevel != state.healthLevel
                // The config is looked up for the current level, not the new one; if the lookup
                // returns null, nothing changes.
                SDKConfigService.instance
                    .getTroubleConfig(currentState.healthLevel, callback = object : TimeoutObserver<TroubleConfig?>() {
                        override fun call(data: TroubleConfig?) {
                            data?.let {
                                val isOverdue = isNotSameType &&
                                        abs(
                                            System.currentTimeMillis() - currentState.lastCheckTime
                                        ) > it.retryTimeInterval + it.expireTime
                                logger.d(
                                    TAG,
                                    "moduleId=$moduleId, isNotSameType=[$isNotSameType], isOverdue=[$isOverdue]"
                                )
                                // Replacing the state only happens when the level differs; posting
                                // the same level again keeps the current state and its counters.
                                if (isNotSameType || isOverdue) {
                                    "moduleId=$moduleId, updateHealthState".printLogForAnalysis(TAG)
                                    healthState = state
                                    // The counters are zeroed so the new state's allowance starts
                                    // from nothing.
                                    postCount.set(0)
                                    requestCount.set(0)
                                }
                            }
                            endTask()
                        }
                    })
            }

        })
    }

}
