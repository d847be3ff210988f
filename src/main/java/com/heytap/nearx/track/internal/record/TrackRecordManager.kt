/*
 * Stores tracking events for one module and decides whether to start uploading them. A list of
 * TrackBean passes through the black-list filter and then the event-rule filter, each step running
 * inside a TimeoutObserver callback. The events that remain become storage beans, typed by event
 * level, and are inserted into the module's database. When the insert finishes, the main process
 * either starts an upload (after clearing overdue data) or, if any real-time event was stored,
 * uploads real-time data for the module. Other processes send the same information to a
 * ContentProvider instead.
 */
package com.heytap.nearx.track.internal.record

import android.content.ContentValues
import android.net.Uri
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.cloudctrl.EventLevel
import com.heytap.nearx.track.internal.common.OverdueDataHelper
import com.heytap.nearx.track.internal.common.TimeoutObserver
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean
import com.heytap.nearx.track.internal.storage.data.TrackCoreWifiBean
import com.heytap.nearx.track.internal.storage.data.TrackNotCoreBean
import com.heytap.nearx.track.internal.storage.data.TrackRealTimeBean
import com.heytap.nearx.track.internal.storage.db.TrackProviderKey
import com.heytap.nearx.track.internal.upload.TrackUploadManager
import com.heytap.nearx.track.internal.utils.NetworkUtil
import com.heytap.nearx.track.internal.utils.PhoneMsgUtil
import com.heytap.nearx.track.internal.utils.ProcessUtil

/**
 * @Description  埋点数据写入入口
 **/
class TrackRecordManager private constructor() {

    companion object {

        /**
         * One lazily created instance handles the work for both static track entry points, so it
         * is built on the first track call.
         */
        private val instance: TrackRecordManager by lazy {
            TrackRecordManager()
        }

         /**
          * A single event is wrapped in a one-element list so it takes the same path as a batch.
          */
         fun track(trackContext: TrackContext, trackBean: TrackBean) {
            instance.track(trackContext, mutableListOf(trackBean))
        }

         fun track(trackContext: TrackContext, trackBeanList: List<TrackBean>) {
            instance.track(trackContext, trackBeanList)
        }

        const val TAG = "TrackRecordManager"
    }


    /**
     * The resolver is read from GlobalConfigHelper.application once, when the instance is created.
     */
    private val contentResolver = GlobalConfigHelper.application.contentResolver

    private fun track(trackContext: TrackContext, trackBeanList: List<TrackBean>) {
        val moduleId = trackContext.moduleId
        //黑名单过滤
        trackContext.blackEventRuleService
            .filterEvent(object : TimeoutObserver<MutableList<TrackBean>>(trackBeanList.toMutableList()){
                // The list that survives the black-list filter becomes the input of the event-rule
                // filter, so rules only see events that were not blocked.
                override fun call(blackFilteredList: MutableList<TrackBean>?) {
        //事件规则过滤：作用于黑名单过滤后的事件
        trackContext.eventRuleService
            .filterEvent(object : TimeoutObserver<List<TrackBean>?>(blackFilteredList){
                override fun call(filteredList: List<TrackBean>?) {

                    // If both filters removed every event, nothing is converted or inserted and no
                    // upload is triggered.
                    if (filteredList.isNullOrEmpty()){
                        return
                    }
                    // This flag is set while mapping and read later in the insert callback, so it
                    // must be declared outside both.
                    var isContainRealtime = false

                    trackContext.getConfig { config ->

                        try {
                            val trackData = filteredList
                                .map {
                                    // The bean's own eventLevel, which defaults to CORE_DATA,
                                    // decides which storage table type the record goes to.
                                    val trackMetaBean = it.convertToTrackMetaBean(config, it.eventLevel)
                                    if (trackMetaBean is TrackRealTimeBean) {
                                        isContainRealtime = true
                                    }
                                    trackMetaBean
                                }.toList()

                            "moduleId=[$moduleId], trackData=[$trackData], size=[${trackData.size}]".printLogForAnalysis("TrackRecord")

                            // The insert callback gets the stored count, which may be null; the
                            // main-process check treats null as 0.
                            TrackDbManager.instance
                                .getModuleTrackDbIO(moduleId)
                                //数据插入到数据库
                                .insertTrackMetaBeanList(trackData) {trackdataCount ->
                                    // 数据入库
                                    if (ProcessUtil.isMainProcess()) {
                                        //检查是否需要上传
                                        if (trackContext.isNeedUpload(trackdataCount ?: 0)) {
                                            //主动触发一次数据过期检查
                                            OverdueDataHelper.clearOverdueData()
                                            //检查数据入库，然后触发检查上传检查
                                            trackContext.startUpload()
                                        } else if(isContainRealtime/*实时上报*/) {
                                            //实时上报Track事件。
                                            "moduleId=[$moduleId], realTimeData, upload soon".printLogForAnalysis("RealTimeDataReceiver")
                                            // This runs only when isNeedUpload is false. For
                                            // example, one REALTIME_DATA event below the upload
                                            // threshold triggers
                                            // uploadModuleRealtime(listOf(moduleId)).
                                            TrackUploadManager.uploadModuleRealtime(listOf(moduleId))
                                        }
                                    } else {
                                        //非主进程：通过ContentProvider 通知触发上传

                                        val valueData = ContentValues()
                                        // The count and the real-time flag are passed under these
                                        // keys so the provider side can make the same upload
                                        // decision.
                                        valueData.put("TrackNum", trackdataCount)
                                        valueData.put("isContainRealtime", isContainRealtime)
                                        // The module id is sent as a URI path segment, so it is
                                        // converted to text.
                                        invokeDataProvider(moduleId.toString(), "startUpload", valueData)
                                    }

                                }
                        } catch (e: Exception) {
                            // Errors from conversion or the database call are only logged, and the
                            // recorded events are then dropped silently.
                            logger.e(TAG, e.toString())
                        }
                    }
                }
            })
                }
            })
    }

    /**
     * bean转化
     */
    private fun TrackBean.convertToTrackMetaBean(
        moduleConfig: ModuleConfig?,
        eventLevel: EventLevel
    )
            : ITrackMetaBean {
        // Each event level maps to its own bean class: real-time, core on any network, sub-core on
        // wifi only, and non-core.
        val trackMetaBean = when (eventLevel) {
            EventLevel.REALTIME_DATA // 实时数据入库
            -> TrackRealTimeBean()
            EventLevel.CORE_DATA// 核心数据（不走wifi）入库
            -> TrackCoreAllNetBean()
            EventLevel.SUB_CORE_DATA // 次核心数据（走wifi）入库
            -> TrackCoreWifiBean()
            EventLevel.NO_CORE_DATA
            -> TrackNotCoreBean() // 非核心数据入库
        }
        trackMetaBean.apply {

            this.eventType = this@convertToTrackMetaBean.eventType //事件类型
            this.eventId = this@convertToTrackMetaBean.eventId //事件子类型

            this.eventTime = this@convertToTrackMetaBean.eventTime //事件发生时间
            this.eventCount = this@convertToTrackMetaBean.eventCount //事件次数
            this.appVersion = PhoneMsgUtil.versionCode.toString() //应用版本号
            this.access = NetworkUtil.getNetworkType(GlobalConfigHelper.application)//网络类型
            this.sequenceId = this@convertToTrackMetaBean.sequenceId//标识一条数据
            //非入库字段
            this.uploadTryCount = 0
            this.sessionId =  this@convertToTrackMetaBean.sessionId //应用启动标志
            this.eventInfo = this@convertToTrackMetaBean.eventInfo
            // When there is no module config or no eventProperty, the extra field becomes an empty
            // string.
            this.eventExtField = moduleConfig?.eventProperty ?: ""
        }
        return trackMetaBean
    }


    private fun invokeDataProvider(moduleId: String, methodId: String, valueData: ContentValues) {
        //调用自定义ContentProvider
        val uriString = "${TrackProviderKey.DataProviderURI}/$moduleId/$methodId"
        val uri: Uri = Uri.parse(uriString)
        // The URI has the form DataProviderURI/moduleId/methodId, for example
        // DataProviderURI/7/startUpload. No selection is passed, so the provider acts on the path
        // and values alone.
        contentResolver.update(uri, valueData, null, null)
    }

}
