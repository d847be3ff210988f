/*
 * Routes module-config reads and writes to a content provider and delivers the results back to
 * callers through change notifications. Each request calls ContentResolver.update on a URI built
 * from a module id and method name, with a callback id from callbackInvokeManager placed in the
 * ContentValues. The provider's reply is a notification on the same authority, which the observer
 * receives. The observer reads the callback id, result type and Base64 payload from the path, then
 * looks up and runs the matching callback on queueTask.
 */
package com.heytap.nearx.track.internal.storage.db

import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.util.Log
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.queuetask.QueueTask
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData
import com.heytap.nearx.track.internal.storage.db.dao.ITrackConfigDbIo
import com.heytap.nearx.track.internal.utils.Base64Util
import com.heytap.nearx.track.internal.utils.DataTransformUtil
import com.heytap.nearx.track.internal.utils.ProcessUtil

internal class TrackConfigDbProcessIoProxy : ITrackConfigDbIo {
    /**
     * Every runnable posted here calls endTask when it finishes.
     */
    internal val queueTask = QueueTask()
    internal val callbackInvokeManager: CallbackInvokeManager by lazy { CallbackInvokeManager() }
    /**
     * Stays null until the first Set result arrives, then holds the module ids reported by the
     * provider.
     */
    internal var moduleIdsCache: HashSet<Long>? = null

    private val contentResolver = GlobalConfigHelper.application.contentResolver
    /**
     * The observer is called on the main looper, so decoding and callback work is posted to
     * queueTask.
     */
    private val contentObserver = object : ContentObserver(Handler(GlobalConfigHelper.application.mainLooper)) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            ("TrackDataDbIO  onChange " + " isMainProcess :" + ProcessUtil.isMainProcess() + " and uri is " + uri + " ")
                .printLogForAnalysis("ProcessData")
            // Path segments: [2] callback id, [3] result type, [4] Base64-encoded result
            uri?.pathSegments?.let {
                // Segment 2 must parse as an Int; it is the id returned earlier by joinTaskMap or
                // joinArgumentTaskMap.
                val callbackID = it[2].toInt()
                queueTask.post(object : QueueTask.TaskRunnable() {
                    override fun run() {
                        // The payload is decoded before the type is checked, so segment 4 is read
                        // for every result type.
                        val jsonData = Base64Util.base64Decode(it[4])
                        when (it[3]) {
                            TrackProviderKey.MODULECONFIG -> {
                                // The UNKNOWN payload means no config was found, so the callback
                                // receives null.
                                val module = if (TrackProviderKey.UNKNOWN == jsonData) null
                                else DataTransformUtil.json2ITrackMetaBean<ModuleConfig>(jsonData)

                                // The callback is fetched here but run in a separate posted task,
                                // after this task has already called endTask.
                                val callback = callbackInvokeManager.getArgumentTaskMap<Any?>(callbackID)
                                queueTask.post(object : QueueTask.TaskRunnable() {
                                    override fun run() {
                                        callback?.invoke(module)
                                        endTask()
                                    }
                                })
                                endTask()
                                // Returning here skips the no-argument getTask lookup below.
                                return
                            }

                            TrackProviderKey.SET -> {
                                val moduleIdSet = DataTransformUtil.string2Set(jsonData)
                                // The whole cache is replaced with the set reported by the
                                // provider.
                                moduleIdsCache = moduleIdSet

                                val callback = callbackInvokeManager.getArgumentTaskMap<Any?>(callbackID)
                                queueTask.post(object : QueueTask.TaskRunnable() {
                                    override fun run() {
                                        callback?.invoke(moduleIdSet)
                                        endTask()
                                    }
                                })
                                endTask()
                                return
                            }
                        }

                        // Any other result type is treated as completion of a write, and its
                        // callback takes no arguments.
                        val runnable = callbackInvokeManager.getTask(callbackID)
                        runnable?.invoke()
                        endTask()
                    }
                })
            }
        }
    }

    init {
        // notifyForDescendants is true, so notifications on child paths such as
        // "<authority>/<id>/<method>/..." reach the observer.
        contentResolver.registerContentObserver(Uri.parse(TrackProviderKey.ConfigProviderURI), true, contentObserver)
    }

    override fun insertOrUpdateModuleConfig(config: ModuleConfig, callBack: (() -> Unit)?) {
        val dataContentValues = DataTransformUtil.transformModuleConfig(config)
        // The id stored under CallBackID is the value the observer later reads from path segment
        // 2.
        dataContentValues.put(TrackProviderKey.CallBackID, callbackInvokeManager.joinTaskMap(callBack))
        invokeConfigProvider(config.moduleId.toString(), ::insertOrUpdateModuleConfig.name, dataContentValues)
    }

    override fun queryModuleConfig(moduleId: Long, callBack: ((ModuleConfig?) -> Unit)?) {
        val valueData = ContentValues()
        valueData.put(TrackProviderKey.CallBackID, callbackInvokeManager.joinArgumentTaskMap(callBack))
        invokeConfigProvider(moduleId.toString(), ::queryModuleConfig.name, valueData)
    }

    override fun insertOrUpdateModuleIdData(idData: ModuleIdData, callBack: (() -> Unit)?) {
        // The cache is updated only after it has been loaded; while it is null this step does
        // nothing.
        moduleIdsCache?.add(idData.moduleId)
        val dataContentValues = DataTransformUtil.transformModuleData(idData)
        dataContentValues.put(TrackProviderKey.CallBackID, callbackInvokeManager.joinTaskMap(callBack))
        invokeConfigProvider(
            idData.moduleId.toString(),
            ::insertOrUpdateModuleIdData.name,
            dataContentValues
        )
    }

    override fun queryModuleIds(callBack: (Set<Long>?) -> Unit) {
        val valueData = ContentValues()
        valueData.put(TrackProviderKey.CallBackID, callbackInvokeManager.joinArgumentTaskMap(callBack))
        // The literal "moduleId" fills the id segment because this query does not target a single
        // module.
        invokeConfigProvider("moduleId", ::queryModuleIds.name, valueData)
    }

    private fun invokeConfigProvider(moduleId: String, methodId: String, valueData: ContentValues) {
        val uri = "${TrackProviderKey.ConfigProviderURI}/${moduleId}/${methodId}"
        // Exceptions are only logged, so the caller gets no error, and its callback runs only if a
        // notification arrives later.
        try {
            contentResolver.update(Uri.parse(uri), valueData, null, null)
        } catch (e: Exception) {
            "invokeConfigProvider $uri  and  exception is ${Log.getStackTraceString(e)}".printLogForAnalysis("ProcessData")
        }
    }
}
