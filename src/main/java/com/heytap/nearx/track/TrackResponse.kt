package com.heytap.nearx.track

/**
 * An [INetworkAdapter]'s answer; body and content length are read on demand.
 */
class TrackResponse(
    val code: Int,
    val message: String,
    val header: MutableMap<String, String>,
    private val bodyFunction: () -> ByteArray?,
    private val contentLengthFunction: () -> Long?,
    val configs: Map<String, Any>
) {
    fun body(): ByteArray? = bodyFunction()

    fun contentLength(): Long? = contentLengthFunction()

    fun isSuccess(): Boolean = code == 200
}
