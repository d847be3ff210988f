/*
 * A content provider that other processes use to reach the tracking config storage, driven
 * entirely through update(). The first URI path segment carries a module id and the second a
 * method name, and the ContentValues carry the arguments. "bindTrackContext" initializes
 * NearxTrackHelper once from build info in the values. The storage methods hand their work to
 * mainIo. Results come back in an asynchronous callback and are reported as a change notification
 * on a URI that encodes the module id, method, callbackID, result type and Base64 JSON.
 */
package com.heytap.nearx.track.internal.storage.db

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.storage.TrackDbManager
import com.heytap.nearx.track.internal.utils.Base64Util
import com.heytap.nearx.track.internal.utils.DataTransformUtil

internal class ConfigProvider : ContentProvider() {
    /**
     * Lazy, so the database helper is first fetched on the first storage call and not when the
     * provider is created.
     */
    private val mainIo by lazy {
        TrackDbManager.instance.getTrackConfigDbMainIo()
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * For a path "123/queryModuleConfig", moduleID is "123" and methodName is "queryModuleConfig".
     * The URI needs at least two path segments. The call always returns 0, and any result is
     * delivered later through invokeCallBackInfo.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        "ConfigProvider  update   Uri is $uri and value is $values ".printLogForAnalysis("ProcessData")
        val splitUri = uri.pathSegments
        val moduleID = splitUri[0]
        val methodName = splitUri[1]
        // If values is null, no method runs. An unrecognised method name also does nothing.
        values?.also {
            when (methodName) {
                "bindTrackContext" -> {
                    // This fast path skips the lock once init has happened. The check is repeated
                    // inside the lock, so concurrent calls initialize only once.
                    if (NearxTrackHelper.hasInit) {
                        return 0
                    }
                    synchronized(NearxTrackHelper) {
                        if (!NearxTrackHelper.hasInit) {
                            // If context is null, initialization is skipped silently.
                            context?.applicationContext?.run { (this as Application) }?.also { application ->
                                NearxTrackHelper.init(application, DataTransformUtil.parseApkBuildInfo(it))
                            }
                        }
                    }
                }
                "insertOrUpdateModuleConfig" -> {
                    ensureTrackInit()
                    insertOrUpdateModuleConfig(moduleID, it)
                }
                "insertOrUpdateModuleIdData" -> {
                    ensureTrackInit()
                    insertOrUpdateModuleIdData(moduleID, it)
                }
                "queryModuleConfig" -> {
                    ensureTrackInit()
                    queryModuleConfig(moduleID, it)
                }
                "queryModuleIds" -> {
                    ensureTrackInit()
                    queryModuleIds(moduleID, it)
                }
            }
        }
        return 0
    }

    /**
     * When the helper is not yet initialized, this still sets GlobalConfigHelper.application.
     * invokeCallBackInfo needs it to reach a content resolver.
     */
    private fun ensureTrackInit() {
        if (NearxTrackHelper.hasInit) {
            return
        }
        if (context != null) {
            GlobalConfigHelper.application = context as Application
        }
    }

    private fun insertOrUpdateModuleConfig(moduleID: String, value: ContentValues) {
        val moduleConfig = DataTransformUtil.value2ModuleConfig(value)
        mainIo.insertOrUpdateModuleConfig(moduleConfig) {
            invokeCallBackInfo(moduleID, value, methodName = "insertOrUpdateModuleConfig")
        }
    }

    private fun insertOrUpdateModuleIdData(moduleID: String, value: ContentValues) {
        val moduleIdData = DataTransformUtil.value2ModuleIdData(value)
        mainIo.insertOrUpdateModuleIdData(moduleIdData) {
            invokeCallBackInfo(moduleID, value, methodName = "insertOrUpdateModuleIdData")
        }
    }

    private fun queryModuleIds(moduleID: String, value: ContentValues) {
        mainIo.queryModuleIds(
            {
                invokeCallBackInfo(moduleID, value, "Set", it, "queryModuleIds")
            }
        )
    }

    private fun queryModuleConfig(moduleID: String, value: ContentValues) {
        mainIo.queryModuleConfig(
            moduleID.toLong()
        ) {
            invokeCallBackInfo(moduleID, value, "ModuleConfig", it, "queryModuleConfig")
        }
    }

    // Reports the result back to the calling process through a change notification on an encoded URI
    private fun invokeCallBackInfo(moduleID: String, value: ContentValues, type: String? = null, data: Any? = null, methodName: String) {
        // "Set" results use toString. A ModuleConfig result becomes JSON, or "unknown" if it is
        // null. The insert callbacks pass no type and send "unknown".
        val json = when (type) {
            "Set" -> {
                data.toString()
            }
            "ModuleConfig" -> {
                data?.let { DataTransformUtil.coverITrackMetaBean2Json(it) } ?: "unknown"
            }
            else -> {
                "unknown"
            }
        }
        // Example URI: ConfigProviderURI/123/queryModuleIds/<callbackID>/Set/<base64 json>. The
        // callbackID is copied from the request values so the notification can be paired with its
        // request.
        GlobalConfigHelper.application.contentResolver?.notifyChange(Uri.parse(
            buildString {
                append(TrackProviderKey.ConfigProviderURI)
                append('/')
                append(moduleID)
                append('/')
                append(methodName)
                append('/')
                append(value.getAsString("callbackID"))
                append('/')
                append(type ?: "unknown")
                append('/')
                append(Base64Util.base64Encode(json))
            }
        ), null)
    }

    /**
     * The remaining ContentProvider operations do nothing: they return null or 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
