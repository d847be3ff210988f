package com.heytap.nearx.track.internal.upload.net

import com.heytap.nearx.track.NetworkAdapterHelper
import com.heytap.nearx.track.TrackRequest
import com.heytap.nearx.track.TrackResponse
import com.heytap.nearx.track.internal.common.JsonContainer
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.troublectrl.HealthChecker
import com.heytap.nearx.track.internal.common.troublectrl.HealthLevel
import com.heytap.nearx.track.internal.extension.compress
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger

/**
 * The upload server's two requests, sent through the module's network adapter
 * (TrackContext.setNetworkAdapter), else the default one:
 * - upload: POST {host}/track/upload (or the module's own url), the {head, body} JSON gzipped;
 *   the server answers {"code": 200} once it has kept the data.
 * - health check: GET {host}/track/health?moduleId=..., answered {"code": 200, "level": n}
 *   (a HealthLevel value); an unreadable answer counts as HEALTH.
 */
internal object RequestHelper {
    private const val TAG = "RequestHelper"
    const val UPLOAD_PATH = "/track/upload"
    const val HEALTH_PATH = "/track/health"

    fun uploadTrackData(uploadUrl: String?, uploadHost: String, moduleId: Long, data: String): TrackResponse {
        val url = if (uploadUrl.isNullOrEmpty()) uploadHost.trimEnd('/') + UPLOAD_PATH else uploadUrl
        return send(moduleId, TrackRequest(
            url = url,
            requestMethod = "POST",
            header = mapOf("Content-Type" to "application/json", "Content-Encoding" to "gzip", "moduleId" to moduleId.toString()),
            body = data,
            bodyHandler = { it.compress() }
        ))
    }

    fun applyForUpload(moduleId: Long, uploadHost: String): HealthChecker.HealthState {
        val response = send(moduleId, TrackRequest(
            url = uploadHost.trimEnd('/') + HEALTH_PATH,
            params = mapOf("moduleId" to moduleId.toString())
        ))
        val level = try {
            response.body()?.takeIf { response.isSuccess() }?.let { JsonContainer.create(String(it)).getInt("level") } ?: 0
        } catch (e: Exception) {
            logger.e(TAG, "applyForUpload error=[${e.getStackMsg()}]")
            0
        }
        return HealthChecker.HealthState(HealthLevel.getEnum(level), System.currentTimeMillis())
    }

    private fun send(moduleId: Long, request: TrackRequest): TrackResponse =
        (GlobalConfigHelper.networkAdapterMap[moduleId] ?: NetworkAdapterHelper.getDefault()).sendRequest(request)
}
