package com.heytap.nearx.track.internal.upload.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The one OkHttp client of the default network adapter.
 */
internal class OkHttpClientManager private constructor() {
    /**
     * Connect, read and write each time out after 10 seconds.
     */
    val okhttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        // Built on first access. All users share this client and its connection pool.
        val instance: OkHttpClientManager by lazy { OkHttpClientManager() }
    }
}
