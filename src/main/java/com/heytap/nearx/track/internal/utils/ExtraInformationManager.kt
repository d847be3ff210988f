/*
 * Builds an extra-information JSON object by letting a lazily created TVPlugin fill it, and
 * reports through isNeedAddExtraInfo whether that plugin asks for it.
 */
package com.heytap.nearx.track.internal.utils

import com.heytap.nearx.track.internal.utils.device.TVPlugin

import org.json.JSONException
import org.json.JSONObject

internal object ExtraInformationManager {

    private val tvPlugin by lazy { TVPlugin() }

    fun isNeedAddExtraInfo() =
        tvPlugin.isNeedTVPlugin

    @Throws(JSONException::class)
    fun getExtraInfo(): JSONObject {
        val extraInfo = JSONObject()
        tvPlugin.initJson(extraInfo)
        return extraInfo
    }
}
