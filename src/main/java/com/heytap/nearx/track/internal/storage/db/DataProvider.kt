/*
 * Serves tracking-database requests from other processes through a ContentProvider. An update call
 * carries the module id and method name as URI path segments and its arguments in ContentValues;
 * it is dispatched to that module's TrackDataDbMainIO from TrackDbManager. Write results are not
 * returned directly: they come back as a change notification on a URI that encodes the module, the
 * method, the caller's callbackID, a type tag and the Base64 result. Reads go through query, which
 * copies rows into a CursorWindow wrapped by one of two nested cursors whose column names follow
 * the write order. Remove, retry-count and close requests run on one shared QueueTask.
 */
package com.heytap.nearx.track.internal.storage.db

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.AbstractWindowedCursor
import android.database.Cursor
import android.database.CursorWindow
import android.net.Uri

import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.TrackContext
import com.heytap.nearx.track.internal.common.OverdueDataHelper
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.upload.TrackUploadManager
import com.heytap.nearx.track.internal.utils.Base64Util
import com.heytap.nearx.track.internal.utils.DataTransformUtil

// 接收埋点ContentProvider数据
@SuppressLint("LogUsage")
internal class DataProvider : ContentProvider() {

    /**
     * Shared by removeTrackMetaBeanList, updateUploadtryCount and close; every runnable posted to
     * it calls endTask() as its final step.
     */
    private val queueTask =  QueueTask()

    /**
     * get the moduleId db main instance.
     */
    @Synchronized
    @SuppressLint("LogUsage")
    fun getTrackDataDbMainIO(moduleID: String): TrackDataDbMainIO {
        // moduleID comes from a URI segment as decimal text, for example "1001" becomes 1001L;
        // toLong throws on non-numeric text. @Synchronized makes concurrent binder callers obtain
        // the instance one at a time.
        return TrackDbManager.instance.getModuleTrackDbMainIO(moduleID.toLong())
    }

    override fun onCreate(): Boolean {
        // Nothing is set up here; the Application is captured lazily in update.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Writes do not use insert; they arrive through update with the method name in the path.
        return null
    }

    @SuppressLint("LogUsage")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?):

    Int {
        "DataProvider  update   Uri is $uri and value is $values ".printLogForAnalysis("ProcessData")
        // Expected path is moduleID/methodName, for example ".../1001/clearOverdueData" gives
        // moduleID "1001" and methodName "clearOverdueData"; indexing assumes at least two
        // segments.
        var pathParams = uri.pathSegments
        val moduleID = pathParams[0]

        val methodName = pathParams[1]
        // A null values argument ends the call before dispatch, including "close", which ignores
        // its values.
        if(values == null) {
            return 0
        }
        // 未初始化时设置Application
        if(!NearxTrackHelper.hasInit && context != null) {
            // Set before dispatch because invokeCallBackInfo reads GlobalConfigHelper.application
            // to reach the ContentResolver.
            GlobalConfigHelper.application = context!!.applicationContext as Application
        }
        // Unrecognised method names do nothing. "startUpload" is skipped until the SDK is
        // initialised in this process.
        when(methodName) {
            "startUpload" -> {if (NearxTrackHelper.hasInit) startUpload(moduleID, values) }
            "insertOrUpdateAccount" -> insertOrUpdateAccount(moduleID, values)
            "removeTrackMetaBeanList" -> removeTrackMetaBeanList(moduleID, values)
            "clearOverdueData" -> clearOverdueData(moduleID, values)
            "clearOverdueNotCoreData" -> clearOverdueNotCoreData(moduleID, values)
            "insertTrackMetaBeanList" -> insertTrackMetaBeanList(moduleID, values)
            "close" -> close(moduleID)
            "updateUploadtryCount" -> updateUploadtryCount(moduleID, values)
        }
        // Always 0; actual results reach callers only through invokeCallBackInfo notifications.
        return 0
    }

    @SuppressLint("LogUsage")
    private fun clearOverdueNotCoreData(moduleID: String, value: ContentValues) {
        val dataDbMainIO = getTrackDataDbMainIO(moduleID)
        // getAsLong yields null when a key is absent or cannot be converted, and that value is
        // passed on unchanged.
        val overdueTime = value.getAsLong("overdueTime")
        val ntpTime = value.getAsLong("ntpTime")
        // Runs and notifies on the calling thread, not on queueTask.
        invokeCallBackInfo(moduleID, value, "Int", dataDbMainIO.clearOverdueNotCoreData(overdueTime, ntpTime),
                           "clearOverdueNotCoreData")
    }

    @SuppressLint("LogUsage")
    private fun clearOverdueData(moduleID: String, value: ContentValues) {
        val dataDbMainIO = getTrackDataDbMainIO(moduleID)
        val overdueTime = value.getAsLong("overdueTime")
        val ntpTime = value.getAsLong("ntpTime")
        invokeCallBackInfo(moduleID, value, "Int", dataDbMainIO.clearOverdueData(overdueTime, ntpTime),
                           "clearOverdueData")
    }

    @SuppressLint("LogUsage")
    private fun insertOrUpdateAccount(moduleID: String, value: ContentValues) {
        // No callback is sent for account writes.
        getTrackDataDbMainIO(moduleID).insertOrUpdateAccount(DataTransformUtil.value2TrackAccountData(value))
    }

    @SuppressLint("LogUsage")
    private fun startUpload(moduleID: String, value: ContentValues) {
        // Note the key casing: "isContainRealtime" and "TrackNum".
        val isContainRealtime = value.getAsBoolean("isContainRealtime")
        val trackNum = value.getAsInteger("TrackNum")
        val trackContext = TrackContext.get(moduleID.toLong())
        ("Not main process need upload  moduleID $moduleID trackNum "
                + "$trackNum  isContainRealtime  $isContainRealtime  ").printLogForAnalysis("RealTimeDataReceiver")
        // When an upload is due for trackNum, overdue data is cleared first and then a full upload
        // starts. Otherwise only a realtime upload is triggered, and only if flagged. With the
        // flag false and no upload due, nothing happens.
        if(trackContext.isNeedUpload(trackNum)) {
            //判断是否到了该上传的时候，如果到了则立即进行上传
            OverdueDataHelper.clearOverdueData()
            trackContext.startUpload()
        } else {
            if(isContainRealtime) {
                "moduleId=[$moduleID], realTimeData, upload soon inMainProcess".printLogForAnalysis(
                        "RealTimeDataReceiver")
                TrackUploadManager.uploadModuleRealtime(listOf(moduleID.toLong()))
            }
        }
    }

    @SuppressLint("LogUsage")
    private fun insertTrackMetaBeanList(moduleID: String, value: ContentValues) {
        val trackList: MutableList<ITrackMetaBean> = mutableListOf()
        // Bean lists are encoded as "size" plus keys "0" to "size-1", each holding one JSON bean;
        // size "3" reads keys "0", "1" and "2". Beans that parse to null are dropped, so the list
        // can be shorter than size.
        val size = Integer.parseInt(value.getAsString("size"))
        for (i in 0 until size) {
            val itrackBeanJson = value.getAsString(i.toString())
            val iTrackBean = DataTransformUtil.json2ITrackMetaBean<ITrackMetaBean>(itrackBeanJson)
            if (iTrackBean != null) {
                trackList.add(iTrackBean)
            }
        }
        // The count is reported whenever TrackDataDbMainIO invokes this lambda.
        getTrackDataDbMainIO(moduleID).insertTrackMetaBeanList(trackList) { count ->
            invokeCallBackInfo(moduleID, value, "Int", count, "insertTrackMetaBeanList")
        }
    }

    @SuppressLint("LogUsage")
    private fun removeTrackMetaBeanList(moduleID: String, value: ContentValues) {
        // Unlike insert, parsing and removal run on queueTask, so update returns before this work
        // is done.
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                val trackList: MutableList<ITrackMetaBean> = mutableListOf()
                val size = Integer.parseInt(value.getAsString("size"))
                for (i in 0 until size) {
                    val itrackBeanJson = value.getAsString(i.toString())
                    val iTrackBean = DataTransformUtil.json2ITrackMetaBean<ITrackMetaBean>(itrackBeanJson)
                    if (iTrackBean != null) {
                        trackList.add(iTrackBean)
                    }
                }
                getTrackDataDbMainIO(moduleID).removeTrackMetaBeanList(trackList) { count ->
                    invokeCallBackInfo(moduleID, value, "Int", count, "removeTrackMetaBeanList")
                }
                // Called right after removeTrackMetaBeanList is invoked, not from inside its
                // callback.
                endTask()
            }
        })
    }


    @SuppressLint("LogUsage")
    private fun updateUploadtryCount(moduleID: String, value: ContentValues) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                val trackList: MutableList<ITrackMetaBean> = mutableListOf()
                // Same "size" and index-key encoding as insertTrackMetaBeanList.
                val size = Integer.parseInt(value.getAsString("size"))
                for (i in 0 until size) {
                    val itrackBeanJson = value.getAsString(i.toString())
                    val iTrackBean = DataTransformUtil.json2ITrackMetaBean<ITrackMetaBean>(itrackBeanJson)
                    if (iTrackBean != null) {
                        trackList.add(iTrackBean)
                    }
                }
                getTrackDataDbMainIO(moduleID).updateUploadtryCount(trackList) { count ->
                    invokeCallBackInfo(moduleID, value, "Int", count, "updateUploadtryCount")
                }
                endTask()
            }
        })
    }

    /**
     * 通知观察者
     */
    @SuppressLint("LogUsage")
    fun invokeCallBackInfo(moduleID: String,value: ContentValues,dataType: String?,data: Any?,methodName: String) {
        // Example URI: DataProviderURI/1001/clearOverdueData/<callbackID>/Int/<Base64 of "5">. A
        // null dataType becomes "unknown", and null data sends the Base64 of "unknown". Observers
        // on the caller side match on callbackID; no observer is excluded.
        val contentResolver = GlobalConfigHelper.application.contentResolver
        contentResolver?.notifyChange(Uri.parse(TrackProviderKey.DataProviderURI+ "/" +
                moduleID + "/" + methodName+ "/" + value.getAsString(
            "callbackID") + "/" + (dataType ?: "unknown") + "/" + Base64Util.base64Encode(
            data?.toString() ?: "unknown")),
                                              null)
    }

    /**
     * Takes no arguments, but update still requires non-null values to get here.
     */
    private fun close(moduleID: String) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                getTrackDataDbMainIO(moduleID).close()
                endTask()
            }
        })
    }


    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? {
        "DataProvider  query   Uri is $uri".printLogForAnalysis("ProcessData")
        // Segment layouts are takeoutAccountToUpload/moduleID/count and
        // queryTrackMetaBeanList/moduleID/long/int/className.
        var pathParams = uri.pathSegments

        var methodName = pathParams[0]
        var cursor: Cursor? = null

        when(methodName) {
            "takeoutAccountToUpload" -> cursor = createTrackAccountDataCursor(pathParams)
            "queryTrackMetaBeanList" -> cursor = createITrackMetaBeanCursor(pathParams)
        }
        // Unknown method names and failed lookups return null.
        return cursor
    }
    /**
     * 拿出账号数据Cursor
     * @param pathParams
     * @return
     */
    @SuppressLint("LogUsage")
    private fun createTrackAccountDataCursor(pathParams: MutableList<String>): Cursor? {
        // pathParams[2] is parsed as the Int first argument; the current wall-clock time is the
        // second.
        val trackAccountList =
                getTrackDataDbMainIO(pathParams[1]).takeoutAccountToUpload(Integer.parseInt(pathParams[2]),
                                                                           System.currentTimeMillis())
        if(trackAccountList != null) {
            // Columns 0 to 6 must stay in the order of
            // TrackAccountDataWindowedCursor.getColumnNames. allocRow appends row i before its
            // cells are written.
            var dataWindow = CursorWindow("TrackAccountData")
            val columnCount = 7
            dataWindow.setNumColumns(columnCount)
            val count = trackAccountList.size
            for (i in 0..count-1) {
                dataWindow.allocRow()
                var trackAccountData = trackAccountList[i]
                dataWindow.putLong(trackAccountData._id, i, 0)
                dataWindow.putLong(trackAccountData.startTime, i, 1)
                dataWindow.putLong(trackAccountData.endTime, i, 2)
                // Int counters are widened to Long so each is stored with putLong.
                dataWindow.putLong(trackAccountData.postCount.toLong(), i, 3)
                dataWindow.putLong(trackAccountData.successRequestCount.toLong(), i, 4)
                dataWindow.putLong(trackAccountData.failRequestCount.toLong(), i, 5)
                dataWindow.putString(trackAccountData.failRequestReason, i, 6)
            }
            // An empty list gives a cursor with zero rows; a null list gives a null cursor.
            return TrackAccountDataWindowedCursor(dataWindow)
        } else {
            return null
        }
    }

    /**
     * 拿出上传的数据集合
     * @param pathParams
     * @return
     */
    @SuppressLint("LogUsage")
    private fun createITrackMetaBeanCursor(pathParams: MutableList<String>): Cursor? {
        var clazz: Class<out ITrackMetaBean>? = null
        try {
            // The bean class is named in the path. Any exception, such as an unknown class, leaves
            // clazz null, and the query then returns null.
            clazz = Class.forName(pathParams[4]) as Class<out ITrackMetaBean>
        } catch(e: Exception) {
        }
        if(clazz != null) {
            var trackMetaBeanList =
                    getTrackDataDbMainIO(pathParams[1]).queryTrackMetaBeanList(pathParams[2].toLong(),
                                                                               Integer.parseInt(pathParams[3]),
                                                                               clazz)
            if(trackMetaBeanList != null) {
                // Twelve columns, written in the same order as
                // ITrackMetaBeanWindowedCursor.getColumnNames, so index 8 is uploadTryCount.
                var dataWindow = CursorWindow("TrackAccountData")
                val columnCount = 12
                dataWindow.setNumColumns(columnCount)
                val count = trackMetaBeanList.size
                for (i in 0..count-1) {
                    dataWindow.allocRow()
                    var iTrackMetaBean = trackMetaBeanList[i]
                    dataWindow.putLong(iTrackMetaBean._id, i, 0)
                    dataWindow.putString(iTrackMetaBean.eventType, i, 1)
                    dataWindow.putString(iTrackMetaBean.eventId, i, 2)
                    dataWindow.putLong(iTrackMetaBean.eventTime, i, 3)
                    dataWindow.putLong(iTrackMetaBean.eventCount.toLong(), i, 4)
                    dataWindow.putString(iTrackMetaBean.appVersion, i, 5)
                    dataWindow.putString(iTrackMetaBean.access, i, 6)
                    dataWindow.putString(iTrackMetaBean.sequenceId, i, 7)
                    dataWindow.putLong(iTrackMetaBean.uploadTryCount.toLong(), i, 8)
                    dataWindow.putString(iTrackMetaBean.sessionId, i, 9)
                    dataWindow.putString(iTrackMetaBean.eventInfo, i, 10)
                    dataWindow.putString(iTrackMetaBean.eventExtField, i, 11)
                }
                return ITrackMetaBeanWindowedCursor(dataWindow)
            } else {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Cursor over a window that is already filled: its count is the window's row count, and its
     * names map index 0 to "_id" up to index 6 to "failRequestReason".
     */
    class TrackAccountDataWindowedCursor(window: CursorWindow) : AbstractWindowedCursor() {
        init {
            setWindow(window)
        }
        override fun getCount(): Int {
            return window.numRows
        }

        override fun getColumnNames(): Array<String> {
            return arrayOf("_id", "startTime", "endTime", "postCount", "successRequestCount", "failRequestCount", "failRequestReason")
        }
    }

    /**
     * Same pattern for meta beans; its twelve names match the put order in
     * createITrackMetaBeanCursor.
     */
    class ITrackMetaBeanWindowedCursor(window: CursorWindow) : AbstractWindowedCursor() {
        init {
            setWindow(window)
        }
        override fun getCount(): Int {
            return window.numRows
        }

        override fun getColumnNames(): Array<String> {
            return arrayOf("_id", "eventType", "eventId", "eventTime", "eventCount", "appVersion", "access", "sequenceId", "uploadTryCount", "sessionId", "eventInfo","eventExtField")
        }
    }



    override fun getType(uri: Uri): String? {
        // No MIME type is reported for any URI.
        return null
    }


    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Rows are removed through update with "removeTrackMetaBeanList", not through delete.
        return 0
    }

}
