/*
 * Drives batched upload of one module's stored rows of type T: run resolves a URL or host, then
 * upload reads up to 100 rows from dataIndex, asks the health checker for permission, wraps them
 * with a common head and posts them. A success reply deletes the batch, a failure raises the rows'
 * try counts, and either way an account record of the request is saved. A full batch starts
 * another round at once; a short or empty one ends the task and may turn stored account records
 * into events. Subclasses supply the row class and any extra network condition.
 */
package com.heytap.nearx.track.internal.upload.task.dao

import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.event.TrackEvent
import com.heytap.nearx.track.event.dao.ITrack
import com.heytap.nearx.track.internal.cloudctrl.SDKConfigService
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.JsonContainer
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.isCtaOpen
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.TrackAccountData
import com.heytap.nearx.track.internal.upload.net.RequestHelper
import com.heytap.nearx.track.internal.utils.ProcessUtil
import com.heytap.nearx.track.internal.utils.TrackParseUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import kotlin.math.abs

abstract class BaseUploadTask<T : ITrackMetaBean>(val moduleId: Long) : QueueTask.TaskRunnable() {
    companion object {
        private const val TAG = "UploadTask"

        // 单次发送总数据条数
        private const val QUERY_DATA_LIMIT = 100
        /**
         * Minimum gap in milliseconds between account passes, compared with
         * System.currentTimeMillis, so 300000 is five minutes.
         */
        private const val CHECK_ACCOUNT_TO_TRACK_INTERVAL_TIME = 300000L
    }

    protected val context = GlobalConfigHelper.application

    /**
     * Moves past the last row of each approved batch, so rows tried in this run are not read again
     * even when their upload failed.
     */
    internal var dataIndex: Long = 0//读取的位置

    /**
     * Either the host from SDKConfigService or an empty string when the module config already
     * holds a URL.
     */
    internal lateinit var uploadHost: String

    internal var uploadUrl: String? = null

    private var lastRecordAccountTime: Long = 0L

    private val trackContext: TrackContext = TrackContext.get(moduleId)

    override fun run() {
        // A missing or empty config URL falls back to asking SDKConfigService for a host; an empty
        // host ends the task without uploading.
        trackContext.getConfig {
            uploadUrl = it?.url
            if (uploadUrl.isNullOrEmpty()) {
                SDKConfigService.instance.getUploadHost(object : TimeoutObserver<String?>() {
                    override fun call(data: String?) {
                        if (data.isNullOrEmpty()) {
                            logger.e(TAG, "The host is $data, not upload")
                            endTask()
                            return
                        }
                        uploadHost = data!!
                        upload()
                    }
                })
            } else {
                uploadHost = ""
                upload()
            }

        }

    }

    /**
     * Base gate is isCtaOpen; subclasses add their network check on top of it.
     */
    open fun isCanUpload(): Boolean {
        return isCtaOpen
    }

    abstract fun getClassType(): Class<T>

    private fun next(callback: (List<T>?) -> Unit) {
        TrackDbManager.instance.getModuleTrackDbIO(moduleId).queryTrackMetaBeanList(dataIndex,
                QUERY_DATA_LIMIT, getClassType()) {
            callback.invoke(it)
        }
    }

    internal fun upload() {
        // Uploads run only in the main process; otherwise the task ends at once.
        if (isCanUpload() && ProcessUtil.isMainProcess()) {
            TrackDbManager.instance.getModuleTrackDbIO(moduleId).queryTrackMetaBeanList(dataIndex,
                    QUERY_DATA_LIMIT, getClassType()) { list ->
                if (list.isNullOrEmpty()) {
                    endTask()
                    return@queryTrackMetaBeanList
                }

                // A refusal from the health checker ends the task before dataIndex moves.
                TrackContext.get(moduleId).healthChecker.applyForUpload(list.size,uploadHost) {
                    if (!it) {
                        endTask()
                        return@applyForUpload
                    }
                    dataIndex = list.last()._id + 1
                    // 拼数据
                    TrackParseUtil.packCommonHead(moduleId){headJsonObject ->
                        val jsonBodyArray = JSONArray()
                        for (bean in list) {
                            jsonBodyArray.put(TrackParseUtil.convertToJsonByDbFiled(bean))
                        }
                        val dataJsonObject = JSONObject()
                        dataJsonObject.put("head", headJsonObject)
                        dataJsonObject.put("body", jsonBodyArray)
                        // 发数据
                        val response =
                            RequestHelper.uploadTrackData(uploadUrl, uploadHost, moduleId, dataJsonObject.toString())
                        val body = response.body()?.let { String(it) }
                        val stat = "code=[${response.code}], msg=[${response.message}], body=[${body}], uploadUrl = [${uploadUrl}], uploadHost = [$uploadHost]"
                        var succ = false
                        //是否真的发送成功了
                        try {
                            // Success needs both a successful HTTP call and a reply body whose
                            // JSON code equals Constants.RequestCode.SUCCESS; a parse error is
                            // logged and counts as failure.
                            if (response.isSuccess() && body != null && JsonContainer.create(body).getInt("code") == Constants.RequestCode.SUCCESS) {
                                succ = true
                            }
                        } catch (e: Exception) {
                            logger.e(TAG, e.getStackMsg())
                        }
                        "moduleId=[${moduleId}], dataType=[${getClassType().simpleName}], size=[${list.size}], result=[${succ}], ${stat}, data=[${dataJsonObject}]]".printLogForAnalysis("TrackUpload")
                        val dataDbIO = TrackDbManager.instance.getModuleTrackDbIO(moduleId)

                        if (succ) {
                            // The next round is decided only inside the database callback, after
                            // the rows are removed or their try counts raised.
                            dataDbIO.removeTrackMetaBeanList(list) {
                                nextTaskIfNeed(list)
                            }
                        } else {
                            dataDbIO.updateUploadtryCount(list) {
                                nextTaskIfNeed(list)
                            }
                        }
                        // The head's post time picks the account slot; on failure the status line
                        // is stored as the reason.
                        saveTrackAccount(succ, headJsonObject.getLong("\$postTime"), list.size, if (succ) "" else stat)

                    }


                }
            }


        } else {
            "isCanUpload  =  ${isCanUpload()}  and  isMainProcess  ${ProcessUtil.isMainProcess()}".printLogForAnalysis("TrackUpload")

            endTask()
        }
    }

    internal fun nextTaskIfNeed(queryList: List<T>?) {
        // Exactly 100 rows means more may remain, so upload runs again; a shorter list or null
        // ends the task and then tries the account pass.
        if (queryList != null && queryList.size >= QUERY_DATA_LIMIT) { //立刻开始下一次
            upload()

        } else {
            //结束当前任务
            endTask()
            recordTrackAccount()
        }
    }

    /**
     * 计算给出时间戳的上报间隔在时间范围
     * @param postTime Long
     * @return LongArray Start Time and End Time Tuple
     */
    private fun getPostTimeRange(postTime: Long): LongArray {
        val result = LongArray(2)
        // Start of the day containing postTime, shifted by the default time zone's raw offset; the
        // interval then cuts the time since that start into slots, e.g. start 0, interval 3600000
        // and postTime 5000000 give the range 3600000 to 7200000.
        val startTime =
            (postTime / Constants.Time.TIME_1_DAY) * Constants.Time.TIME_1_DAY - TimeZone.getDefault().rawOffset
        val intervalTime = SDKConfigService.instance.accountIntervalTime
        result[0] = startTime + (postTime - startTime) / intervalTime * intervalTime
        result[1] = result[0] + intervalTime
        return result
    }

    internal fun saveTrackAccount(
        isUploadSuccess: Boolean,
        postTime: Long,
        trackSize: Int,
        failReason: String
    ) {
        val range = getPostTimeRange(postTime)
        // Success records every row and one good request; failure records no rows and one failed
        // request.
        val account = TrackAccountData(
            startTime = range[0],
            endTime = range[1],
            postCount = if (isUploadSuccess) trackSize.toLong() else 0L,
            successRequestCount = if (isUploadSuccess) 1L else 0L,
            failRequestCount = if (isUploadSuccess) 0L else 1L,
            failRequestReason =  failReason)
        "save: moduleId=[${moduleId}], classType=[${getClassType().simpleName}], data=[$account]".printLogForAnalysis("TrackAccount")
        TrackDbManager.instance.getModuleTrackDbIO(moduleId).insertOrUpdateAccount(account)
    }

    private fun recordTrackAccount() {
        val currentTime = System.currentTimeMillis()
        // Only one pass per five minutes; abs keeps a clock set back by more than that from
        // blocking passes until it catches up.
        if (abs(currentTime - lastRecordAccountTime) < CHECK_ACCOUNT_TO_TRACK_INTERVAL_TIME) return
        lastRecordAccountTime = currentTime
        TrackDbManager.instance.getModuleTrackDbIO(moduleId)
            .takeoutAccountToUpload(QUERY_DATA_LIMIT) {

                if (it != null){
                    "record: moduleId=[${moduleId}], classType=[${getClassType().simpleName}], data=[$it]".printLogForAnalysis("TrackAccount")
                    for (item in it){
                        TrackEvent<ITrack>(Constants.DefaultEvent.EVENT_TYPE, Constants.DefaultEvent.EVENT_ID_ACCOUNT).add(item)
                                .commit(TrackContext.get(moduleId))
                    }
                }
            }

    }

}
