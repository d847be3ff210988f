/*
 * Converts tracking configuration and storage records to and from ContentValues, and converts
 * beans to and from JSON, so they can cross storage and process boundaries. Each transformX method
 * writes fields under fixed keys, and the matching value2X or parse method reads the same keys
 * back. The JSON pair embeds the concrete class name so that the reader can choose the target
 * class, falling back to TrackCoreAllNetBean.
 */
package com.heytap.nearx.track.internal.utils

import android.content.ContentValues
import android.text.TextUtils
import com.heytap.nearx.track.NearxTrackHelper
import com.heytap.nearx.track.internal.common.TrackEnv
import com.heytap.nearx.track.internal.storage.data.ModuleConfig
import com.heytap.nearx.track.internal.storage.data.ModuleIdData
import com.heytap.nearx.track.internal.storage.data.TrackAccountData
import com.heytap.nearx.track.internal.storage.data.TrackCoreAllNetBean
import com.heytap.nearx.track.uploadTriggerStrategy
import org.json.JSONObject

object DataTransformUtil {

    /**
     * The build info is flattened through toStringInfo into one string column, and the log level
     * is stored as its ordinal so that Int.logLevel can reverse it.
     */
    fun transformTrackConfig(trackConfig: NearxTrackHelper.TrackConfig): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("buildInfo", trackConfig.apkBuildInfo.toStringInfo())
        contentValues.put("isRelease", trackConfig.env == TrackEnv.RELEASE)
        contentValues.put("logLevel", trackConfig.logLevel.ordinal)
        contentValues.put("timeout", trackConfig.time)
        // The interval keys exist only when a trigger strategy is set, and the parser uses this to
        // decide whether to restore one.
        trackConfig.triggerStrategy?.let {
            contentValues.put("intervalTime", it.intervalTime)
            contentValues.put("intervalCount", it.intervalCount)
        }
        return contentValues
    }

    /**
     * This reverses transformTrackConfig. A false isRelease maps to TrackEnv.TEST, so any
     * non-release environment is read back as TEST.
     */
    fun parseApkBuildInfo(contentValues: ContentValues): NearxTrackHelper.TrackConfig {
        return NearxTrackHelper.TrackConfig.Builder()
                .setEnv(if (contentValues.getAsBoolean("isRelease")) TrackEnv.RELEASE else TrackEnv.TEST)
                .setLogLevel(contentValues.getAsInteger("logLevel").logLevel())
                .setBackgroundTime(contentValues.getAsInteger("timeout"))
                .apply {
                    // Only intervalTime is checked, because both interval keys are always written
                    // together.
                    if (contentValues.containsKey("intervalTime"))
                        setUploadTriggerStrategy(uploadTriggerStrategy(contentValues.getAsLong("intervalTime"), contentValues.getAsInteger("intervalCount")))
                }
                .build(contentValues.getAsString("buildInfo").toApkBuildInfo())
    }

    fun transformModuleData(data: ModuleIdData): ContentValues {
        return ContentValues().apply {
            put("_id", data._id)
            put("moduleId", data.moduleId)
            put("createTime", data.createTime)
            put("updateTime", data.updateTime)
        }
    }

    /**
     * The argument order must match the ModuleIdData constructor, because the values are passed by
     * position rather than by name.
     */
    fun value2ModuleIdData(value: ContentValues): ModuleIdData {
        return value.let {
            ModuleIdData(
                    it.getAsLong("_id"),
                    it.getAsLong("moduleId"),
                    it.getAsLong("createTime"),
                    it.getAsLong("updateTime")
            )
        }
    }

    fun transformModuleConfig(data: ModuleConfig): ContentValues {
        return ContentValues().apply {
            put("_id", data._id)
            put("moduleId", data.moduleId)
            put("url", data.url)
            put("channel", data.channel)
            put("headProperty", data.headProperty)
            put("eventProperty", data.eventProperty)
        }
    }

    fun transformTrackAccountData(data: TrackAccountData): ContentValues {
        return ContentValues().apply {
            put("_id", data._id)
            put("endTime", data.endTime)
            put("startTime", data.startTime)
            put("postCount", data.postCount)
            put("successRequestCount", data.successRequestCount)
            put("failRequestCount", data.failRequestCount)
            put("failRequestReason", data.failRequestReason)
        }
    }

    fun value2ModuleConfig(value: ContentValues): ModuleConfig {
        return value.run {
            ModuleConfig(
                    getAsLong("_id"),
                    getAsLong("moduleId"),
                    getAsString("url"),
                    getAsString("channel"),
                    getAsString("headProperty"),
                    getAsString("eventProperty")
            )
        }
    }

    /**
     * startTime is passed before endTime here to follow the constructor order, even though
     * transformTrackAccountData puts them in the other order. ContentValues lookups are by key, so
     * put order does not matter.
     */
    fun value2TrackAccountData(value: ContentValues): TrackAccountData {
        return value.run {
            TrackAccountData(
                    getAsLong("_id"),
                    getAsLong("startTime"),
                    getAsLong("endTime"),
                    getAsLong("postCount"),
                    getAsLong("successRequestCount"),
                    getAsLong("failRequestCount"),
                    getAsString("failRequestReason")
            )
        }
    }

    /**
     * Parses a list's toString form, for example "[1, 2,3]" becomes {1, 2, 3}. Empty text or
     * "unknown" returns null, and any element that is not a number throws NumberFormatException.
     */
    fun string2Set(value: String): HashSet<Long>? {
        if (TextUtils.isEmpty(value) || value == "unknown") {
            return null
        }
        return value.replace("[", "").replace("]", "").split(",").map { it.trim().toLong() }.toSet().toHashSet()
    }

    /**
     * The runtime class name is added under ClassName so that json2ITrackMetaBean can rebuild the
     * same type.
     */
    fun coverITrackMetaBean2Json(value: Any): String {
        val className: String = value::class.java.name
        val obj = convertITrackMetaBean2Json(value)
        obj.put("ClassName", className)
        return obj.toString()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> json2ITrackMetaBean(value: String): T? {
        val obj = JSONObject(value)
        // TrackCoreAllNetBean is the default when ClassName is missing or names a class that
        // cannot be loaded, because those exceptions are swallowed.
        var clazz: Class<out Any> = TrackCoreAllNetBean::class.java
        try {
            Class.forName(obj.getString("ClassName"))?.let {
                clazz = it
            }
        } catch (e: Exception) {
        }
        obj.remove("ClassName")
        // The safe cast returns null rather than throwing when the built instance is not a T.
        return TrackParseUtil.convertToClassInstanceByField(value, clazz) as? T
    }

    /**
     *通过消息构建基类信息
     */
    private fun convertITrackMetaBean2Json(target: Any): JSONObject {
        val obj = JSONObject()
        // Only the fields declared on the object's own class are read, not inherited ones. Access
        // checks are lifted so that private fields are included as well.
        target::class.java.declaredFields.forEach { field ->
            field?.let {
                val key = it.name
                it.isAccessible = true
                obj.put(key, it.get(target))
            }
        }
        return obj
    }
}
