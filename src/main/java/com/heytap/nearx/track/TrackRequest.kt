package com.heytap.nearx.track

/**
 * A request handed to an [INetworkAdapter]: params are appended to the url as a query; for POST
 * the body is turned into bytes by bodyHandler.
 */
class TrackRequest(
    val url: String,
    val requestMethod: String = "GET",
    val header: Map<String, String> = emptyMap(),
    val params: Map<String, String> = emptyMap(),
    val body: String? = null,
    val bodyHandler: ((String) -> ByteArray?)? = null,
    val configs: Map<String, Any> = emptyMap()
)
