/*
 * Turns an ApkBuildInfo into a JSON string and back, and maps an integer to a LogLevel, so that
 * build settings can be stored as plain values. toStringInfo writes the keys declared at the
 * bottom of the file, and toApkBuildInfo reads those same keys back.
 */
package com.heytap.nearx.track.internal.utils

import com.heytap.nearx.track.ApkBuildInfo
import com.heytap.nearx.track.OpenId
import com.heytap.nearx.track.TrackAreaCode
import org.json.JSONObject

fun ApkBuildInfo.toStringInfo(): String {
    return JSONObject().apply {
        put(KEY_CLIENTID, clientId)
        put(KEY_LOCALID, localIdFromSD)
        put(KEY_AREA_CODE, areaCode.name)
        put(KEY_REGION, region)
        put(KEY_SSOID, SSOID)
        // The three id keys are written only when openId is non-null, and the reader below relies
        // on this.
        openId?.run {
            put(KEY_UDID, udid)
            put(KEY_VAID, vaid)
            put(KEY_OAID, oaid)
        }
    }.toString()
}

fun String.toApkBuildInfo(): ApkBuildInfo {

    return object : ApkBuildInfo {

        /**
         * If the text does not parse, the object falls back to an empty JSONObject, so each getter
         * sees its key as missing rather than throwing at construction.
         */
        val buildInfo: JSONObject = try {
            JSONObject(this@toApkBuildInfo)
        } catch (e: Exception) {
            JSONObject()
        }

        override val clientId: String
            get() = buildInfo.optString(KEY_CLIENTID) ?: ""

        override val localIdFromSD: String
            get() = buildInfo.optString(KEY_LOCALID)

        /**
         * A missing key makes optString return an empty string, and valueOf throws
         * IllegalArgumentException for any name that is not a TrackAreaCode constant.
         */
        override val areaCode: TrackAreaCode
            get() = TrackAreaCode.valueOf(buildInfo.optString(KEY_AREA_CODE))

        override val region: String
            get() = buildInfo.optString(KEY_REGION) ?: ""

        override val SSOID: String
            get() = buildInfo.optString(KEY_SSOID)

        /**
         * The presence of udid alone decides whether an OpenId is rebuilt, and vaid or oaid
         * default to empty strings when absent.
         */
        override val openId: OpenId?
            get() = if (buildInfo.has(KEY_UDID)) OpenId(
                buildInfo.optString(KEY_UDID),
                buildInfo.optString(KEY_VAID),
                buildInfo.optString(KEY_OAID)
            ) else null
    }
}

/**
 * The integer is matched against enum ordinals, as written by transformTrackConfig, so any value
 * outside the range, for example 99 or -1, yields LEVEL_WARNING.
 */
fun Int.logLevel(): LogLevel {
    return LogLevel.values().firstOrNull {
        it.ordinal == this
    } ?: LogLevel.LEVEL_WARNING
}

private const val KEY_CLIENTID = "clientId"
private const val KEY_LOCALID = "localId"
private const val KEY_AREA_CODE = "areaCode"
private const val KEY_REGION = "region"
private const val KEY_SSOID = "ssoId"
private const val KEY_UDID = "udid"
private const val KEY_VAID = "vaid"
private const val KEY_OAID = "oaid"
