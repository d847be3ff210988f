/*
 * Forwards one module's track-database operations to a content provider through the
 * ContentResolver, so that the data can be reached from another process. Write requests are posted
 * to a QueueTask. Each one packs its arguments and a callback id into ContentValues and sends them
 * as an update call to a URI of the form base/moduleId/methodName. Results come back later as a
 * change notification whose URI the observer decodes to find and invoke the stored callback. Query
 * requests instead read a cursor inside the queued task and turn its rows into beans, and every
 * queued task ends by calling endTask.
 */
package com.heytap.nearx.track.internal.storage.db

import android.content.ContentResolver
import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.data.ITrackMetaBean
import com.heytap.nearx.track.internal.storage.data.TrackAccountData
import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean
import com.heytap.nearx.track.internal.storage.data.TrackCoreWifiBean
import com.heytap.nearx.track.internal.storage.data.TrackNotCoreBean
import com.heytap.nearx.track.internal.storage.data.TrackRealTimeBean
import com.heytap.nearx.track.internal.storage.db.dao.ITrackDataDbIO
import com.heytap.nearx.track.internal.utils.Base64Util
import com.heytap.nearx.track.internal.utils.DataTransformUtil
import com.heytap.nearx.track.internal.utils.ProcessUtil
import com.heytap.nearx.track.internal.utils.TrackParseUtil
import org.json.JSONObject

/**
 * Registers its content observer as soon as it is constructed, so replies can arrive for any
 * request made after that point.
 */
internal class TrackDataDbProcessIOProxy constructor(val moduleId: Long) : ITrackDataDbIO {

    /**
     * Shared by outgoing requests and incoming reply handling, so callbacks are dispatched through
     * the same queue that sends requests.
     */
    private val queueTask = QueueTask()

    /**
     * Maps integer ids to pending callbacks: the joinArgumentTaskMap calls return the id sent to
     * the provider, and the observer looks the callback up again by the id in the notification
     * URI.
     */
    private val callbackInvokeManager by lazy { CallbackInvokeManager() }

    private val contentResolver: ContentResolver =
            GlobalConfigHelper.application.contentResolver

    /**
     * Created lazily on first access, which is the registration in init; its onChange runs on a
     * Handler bound to the main looper.
     */
    private val contentObserver by lazy {
        object :
                ContentObserver(Handler(GlobalConfigHelper.application.mainLooper)) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                "TrackDataDbIO  onChange  isMainProcess :${ProcessUtil.isMainProcess()} and uri is $uri ".printLogForAnalysis("ProcessData")
                uri?.also { sendUri ->
                    // path segments: [2] callback id, [3] result type, [4] Base64 encoded result
                    val pathSegments = sendUri.pathSegments
                    // Parsing the id happens on the main-looper thread, and toInt throws if
                    // segment 2 is not numeric; the URI must carry at least five segments.
                    val callBackID = pathSegments[2].toInt()
                    queueTask.post(object : QueueTask.TaskRunnable() {
                        override fun run() {
                            val returnDataJson = Base64Util.base64Decode(pathSegments[4])
                            val returnDataType = pathSegments[3]
                            // Any type other than "Int" runs a no-argument task, and the decoded
                            // payload is ignored in that case.
                            if (returnDataType != "Int") {
                                val task = callbackInvokeManager.getTask(callBackID)
                                task?.invoke()
                            } else {
                                // For example, a decoded "3" gives 3, while an empty string or
                                // "unknown" gives null; any other non-numeric text makes toInt
                                // throw.
                                val returnIntData = returnDataJson.takeIf { !TextUtils.isEmpty(it) && it != "unknown" }?.toInt()
                                val callback = callbackInvokeManager.getArgumentTaskMap<Int?>(callBackID)
                                callback?.invoke(returnIntData)
                            }
                            endTask()
                        }
                    })
                }
            }

        }
    }


    init {
        // notifyForDescendants is true, so notifications on child URIs that carry callback data
        // also reach this observer.
        contentResolver.registerContentObserver(Uri.parse(TrackProviderKey.DataProviderURI), true, contentObserver)
    }


    override fun insertTrackMetaBeanList(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)?) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                val valueBean = ContentValues()
                // The callback is registered before the request is sent, so a reply that arrives
                // quickly can still find its id.
                val callbackId = callbackInvokeManager.joinArgumentTaskMap(callBack)
                // Payload layout: "size", then one key per bean from "0" to size-1 holding its
                // JSON, then "callbackID". For example, two beans give size=2 with keys "0" and
                // "1", and an empty list sends only size 0 and the id.
                valueBean.put("size", beanList.size)
                for (index in 0 until beanList.size) {
                    valueBean.put(index.toString(), DataTransformUtil.coverITrackMetaBean2Json(beanList[index]))
                }
                valueBean.put("callbackID", callbackId)
                invokeDataProvider(moduleId.toString(), "insertTrackMetaBeanList", valueBean)
                endTask()
            }
        })

    }

    /**
     * Uses the same indexed payload layout as insertTrackMetaBeanList, under the method name
     * removeTrackMetaBeanList.
     */
    override fun removeTrackMetaBeanList(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)?) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                val valueBean = ContentValues()
                val callbackId = callbackInvokeManager.joinArgumentTaskMap(callBack)
                valueBean.put("size", beanList.size)
                for (index in 0 until beanList.size) {
                    valueBean.put(index.toString(), DataTransformUtil.coverITrackMetaBean2Json(beanList[index]))
                }
                valueBean.put("callbackID", callbackId)
                invokeDataProvider(moduleId.toString(), "removeTrackMetaBeanList", valueBean)
                endTask()
            }
        })

    }

    /**
     * Uses the same indexed payload layout, sending each bean's JSON so the provider can update
     * its upload try count.
     */
    override fun updateUploadtryCount(beanList: List<ITrackMetaBean>, callBack: ((Int?) -> Unit)?) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                val valueBean = ContentValues()
                val callbackId = callbackInvokeManager.joinArgumentTaskMap(callBack)
                valueBean.put("size", beanList.size)
                for (index in 0 until beanList.size) {
                    valueBean.put(index.toString(), DataTransformUtil.coverITrackMetaBean2Json(beanList[index]))
                }
                valueBean.put("callbackID", callbackId)
                invokeDataProvider(moduleId.toString(), "updateUploadtryCount", valueBean)
                endTask()
            }
        })

    }

    override fun <T : ITrackMetaBean> queryTrackMetaBeanList(startIndex: Long, limit: Int, clazz: Class<T>, callBack: (List<T>?) -> Unit) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // All arguments travel in the path, for example
                // base/queryTrackMetaBeanList/5/0/100/ followed by the fully qualified class name,
                // for module 5, start 0 and limit 100.
                val uriPath = "${TrackProviderKey.DataProviderURI}/queryTrackMetaBeanList/${moduleId}/${startIndex}/${limit}/${clazz.name}"
                val cursor = contentResolver.query(Uri.parse(uriPath), null, null, null, null)
                "TrackDataDbIO  queryTrackMetaBeanList  isMainProcess :${ProcessUtil.isMainProcess()} and cursor is $cursor ".printLogForAnalysis("ProcessData")
                if (cursor != null) {
                    val dataList = ArrayList<T>()
                    while (cursor.moveToNext()) {
                        val jsonObject = JSONObject()
                        // Columns are read by position 0 to 11, so this order must match the
                        // provider's cursor. They are rebuilt into JSON under field names that the
                        // parser maps back onto the bean.
                        jsonObject.put("_id", cursor.getLong(0))
                        jsonObject.put("eventType", cursor.getString(1))
                        jsonObject.put("eventId", cursor.getString(2))
                        jsonObject.put("eventTime", cursor.getLong(3))
                        jsonObject.put("eventCount", cursor.getLong(4))
                        jsonObject.put("appVersion", cursor.getString(5))
                        jsonObject.put("access", cursor.getString(6))
                        jsonObject.put("sequenceId", cursor.getString(7))
                        jsonObject.put("uploadTryCount", cursor.getLong(8))
                        jsonObject.put("sessionId", cursor.getString(9))
                        jsonObject.put("eventInfo", cursor.getString(10))
                        jsonObject.put("eventExtField", cursor.getString(11))

                        // The requested class picks the parse target, and any class not listed
                        // here, TrackNotCoreBean included, is parsed as TrackNotCoreBean. The
                        // result is cast to T without a check.
                        val cursorResult = when (clazz) {
                            TrackCoreWifiBean::class.java -> {
                                TrackParseUtil.convertToClassInstanceByField(jsonObject.toString(), TrackCoreWifiBean::class.java)
                            }
                            TrackCoreAllNetBean::class.java -> {
                                TrackParseUtil.convertToClassInstanceByField(jsonObject.toString(), TrackCoreAllNetBean::class.java)
                            }
                            TrackRealTimeBean::class.java -> {
                                TrackParseUtil.convertToClassInstanceByField(jsonObject.toString(), TrackRealTimeBean::class.java)
                            }
                            else -> {
                                TrackParseUtil.convertToClassInstanceByField(jsonObject.toString(), TrackNotCoreBean::class.java)
                            }
                        } as T
                        dataList.add(cursorResult)
                    }
                    cursor.close()
                    // A cursor with no rows yields an empty list, while a null cursor yields null,
                    // so callers can tell "nothing stored" from "no result".
                    callBack.invoke(dataList)
                } else {
                    callBack.invoke(null)
                }
                endTask()
            }
        })

    }

    override fun clearOverdueNotCoreData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // The request is built and sent only once the NTP time arrives, and endTask is
                // called inside that callback rather than at the end of run.
                NtpHelper.getTimeAsync {
                    val valueBean = ContentValues()
                    val callbackId = callbackInvokeManager.joinArgumentTaskMap(callBack)
                    // The time from NtpHelper is sent alongside overdueTime, so the provider
                    // receives both values.
                    valueBean.put("ntpTime", it)
                    valueBean.put("overdueTime", overdueTime)
                    valueBean.put("callbackID", callbackId)
                    invokeDataProvider(moduleId.toString(), "clearOverdueNotCoreData", valueBean)
                    endTask()
                }
            }
        })

    }

    override fun clearOverdueData(overdueTime: Long, callBack: ((Int?) -> Unit)?) {

        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // Same flow as clearOverdueNotCoreData, differing only in the method name sent to
                // the provider.
                NtpHelper.getTimeAsync {
                    val valueBean = ContentValues()
                    val callbackId = callbackInvokeManager.joinArgumentTaskMap(callBack)
                    valueBean.put("ntpTime", it)
                    valueBean.put("overdueTime", overdueTime)
                    valueBean.put("callbackID", callbackId)
                    invokeDataProvider(moduleId.toString(), "clearOverdueData", valueBean)
                    endTask()
                }
            }
        })

    }

    override fun takeoutAccountToUpload(limit: Int, callBack: (List<TrackAccountData>?) -> Unit) {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                // For example, module 5 with limit 20 queries base/takeoutAccountToUpload/5/20.
                val uriPath = "${TrackProviderKey.DataProviderURI}/takeoutAccountToUpload/${moduleId}/${limit}"
                val cursor = contentResolver.query(Uri.parse(uriPath), null, null, null, null)
                if (cursor != null) {
                    val dataList = ArrayList<TrackAccountData>()
                    while (cursor.moveToNext()) {
                        // each row carries one account record as JSON
                        TrackParseUtil.convertToClassInstanceByField(cursor.getString(0), TrackAccountData::class.java)?.let {
                            dataList.add(it)
                        }
                    }
                    cursor.close()
                    callBack.invoke(dataList)
                } else {
                    callBack.invoke(null)
                }
                endTask()
            }
        })
    }

    /**
     * Not queued: the update runs on the caller's thread with no callback id, so no reply is
     * expected.
     */
    override fun insertOrUpdateAccount(trackAccountData: TrackAccountData) {
        val valueBean = DataTransformUtil.transformTrackAccountData(trackAccountData)
        invokeDataProvider(moduleId.toString(), "insertOrUpdateAccount", valueBean)
    }

    /**
     * The update call serves as a remote method call, with the method chosen by the last path
     * segment. Exceptions are logged and not rethrown, so callers see no error.
     */
    private fun invokeDataProvider(moduleId: String, methodId: String, valueData: ContentValues?) {
        val url = "${TrackProviderKey.DataProviderURI}/$moduleId/$methodId"
        try {
            contentResolver.update(Uri.parse(url), valueData, null, null)
        } catch (e: Exception) {
            "invokeDataProvider $url  and  exception is ${Log.getStackTraceString(e)}".printLogForAnalysis("ProcessData")
        }
    }

    /**
     * Posted to the same queue as the other requests, so the close call goes through that queue
     * instead of being sent at once.
     */
    override fun close() {
        queueTask.post(object : QueueTask.TaskRunnable() {
            override fun run() {
                invokeDataProvider(moduleId.toString(), "close", ContentValues())
                endTask()
            }
        })
    }
}
