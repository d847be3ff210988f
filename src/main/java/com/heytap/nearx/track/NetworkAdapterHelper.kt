/*
 * Sends tracking requests over HTTP through one of two INetworkAdapter implementations: one built
 * on OkHttp, and one built on HttpsURLConnection. getDefault chooses between them by the
 * isSupportOkhttp flag. Both adapters append the request params to the URL as a query string and
 * copy the request headers. They send a body only for POST, and only when the body handler turns
 * the body into bytes. Each wraps the outcome in a TrackResponse that carries the request's
 * configs. Malformed URLs and request failures come back as a TrackResponse with an error code,
 * the exception message, no headers and an empty body, rather than as a thrown exception.
 */
package com.heytap.nearx.track

import android.net.SSLSessionCache
import com.heytap.nearx.track.internal.common.Constants
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.upload.net.OkHttpClientManager
import com.heytap.nearx.track.internal.upload.net.SSLHelper
import java.io.DataOutputStream
import java.net.MalformedURLException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.Request
import okhttp3.RequestBody

public object NetworkAdapterHelper {
    private val OKHTTP_DEFAULT: INetworkAdapter = object : INetworkAdapter {
        override fun sendRequest(trackRequest: TrackRequest): TrackResponse {
            val requestBuilder = Request.Builder()

            var url = trackRequest.url
            var prefix = "?"
            if (url.contains(prefix))
                prefix = "&"
            for ((key, value) in trackRequest.params) {
                url = url + prefix + key + "=" + value
                prefix = "&"
            }

            val newUrl = try {
                URL(url)
            } catch (e: MalformedURLException) {
                logger.e("URLError", "sendRequest error ${e.getStackMsg()}")
                return TrackResponse(
                    Constants.RequestCode.CLIENT_ERROR,
                    e.message.orEmpty(),
                    mutableMapOf<String, String>(),
                    { ByteArray(0) },
                    { 0L },
                    trackRequest.configs
                )
            }

            //添加下层接口配置的头
            for ((key, value) in trackRequest.header) {
                requestBuilder.addHeader(key, value)
            }

            "requestUrl=[$newUrl]".printLogForAnalysis("RequestNet_OKHttp")
            // Only the exact string "POST" takes this branch; every other method, including
            // "post", is sent as GET.
            val okHttpRequest = if (trackRequest.requestMethod == "POST") {
                // The bytes are null if either the body or the bodyHandler is null. In that case
                // post is never called and the builder keeps its default GET.
                val byteArray = trackRequest.body?.let { body ->
                    trackRequest.bodyHandler?.invoke(body)
                }
                requestBuilder.url(newUrl).apply {
                    byteArray?.let {
                        // A null media type means the body adds no Content-Type; only headers
                        // supplied in the request set one.
                        post(RequestBody.create(null, it))
                    }
                }.build()
            } else {
                requestBuilder.url(newUrl).get().build()
            }

            return try {
                // execute is synchronous and blocks the calling thread until the response arrives
                // or fails.
                val response = OkHttpClientManager.instance.okhttpClient.newCall(okHttpRequest).execute()
                // The body is read here, while the response is open, so the lambdas below hand
                // back bytes already in memory instead of reading a stream.
                val bodyBytes = response.body?.bytes()
                val contentLength = response.body?.contentLength()
                TrackResponse(
                    response.code,
                    response.message,
                    response.headers.toMultimap().filter {
                        !it.value.isNullOrEmpty()  //避免 multimap 为 null
                    }.map { it.key to it.value.joinToString() }.toMap().toMutableMap(),

                    {
                        bodyBytes
                    },
                    {
                        contentLength
                    },
                    trackRequest.configs
                )
            } catch (e: Exception) {
                // Any exception from the call or from reading the body is reported as
                // HTTP_BAD_REQUEST.
                logger.e("TAPHTTP_DEFAULT_NetworkAdapter", "Request error ${e.getStackMsg()}")

                TrackResponse(
                    Constants.RequestCode.HTTP_BAD_REQUEST,
                    e.message.orEmpty(),
                    mutableMapOf<String, String>(),
                    { ByteArray(0) },
                    { 0L },
                    trackRequest.configs
                )
            }


        }
    }

    private val HTTP_CONNECTION_DEFAULT: INetworkAdapter = object : INetworkAdapter {
        override fun sendRequest(trackRequest: TrackRequest): TrackResponse {


            // The SSL socket factory is set as the process-wide default for HttpsURLConnection on
            // every request. It uses the system trust manager with a session cache in the private
            // "track_sslcache" directory. If no trust manager or factory is obtained, it falls
            // back to a TLS context with default managers.
            try {
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, null, null)
                SSLHelper.systemDefaultTrustManager()?.let { trustManager ->
                   SSLHelper.createSslSocketFactory(
                        trustManager,
                        sslSessionCache = SSLSessionCache(
                            GlobalConfigHelper.application.getDir(
                                "track_sslcache", 0
                            )
                        )
                    )
                }?.let {
                     HttpsURLConnection.setDefaultSSLSocketFactory(it)
                }?: run {
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
                }

                var url = trackRequest.url
                var prefix = "?"
                if (url.contains(prefix))
                    prefix = "&"
                for ((key, value) in trackRequest.params) {
                    url = url + prefix + key + "=" + value
                    prefix = "&"
                }
                val newUrl = URL(url)
                val isPost = trackRequest.requestMethod == "POST"
                // The URL must be https: any other scheme's connection fails this cast, and the
                // request ends in the catch below.
                val urlConnection = newUrl.openConnection() as HttpsURLConnection
                urlConnection.requestMethod = trackRequest.requestMethod
                if (isPost) {
                    urlConnection.doOutput = true
                    urlConnection.doInput = true
                }


                for ((key, value) in trackRequest.header) {
                    urlConnection.setRequestProperty(key, value)
                }

                "requestUrl=[$newUrl]".printLogForAnalysis("RequestNet_HttpConnection")
                // Headers and method must be set before connect. The body is written only after
                // connecting.
                urlConnection.connect()
                if (isPost) {
                    val byteArray = trackRequest.body?.let { body ->
                        trackRequest.bodyHandler?.invoke(body)
                    }
                    byteArray?.let {
                        DataOutputStream(urlConnection.outputStream).apply {
                            write(it)
                            flush()
                            close()
                        }
                    }
                }

                // Only a code equal to SUCCESS reads the input stream. Every other code, including
                // other 2xx codes, reads the error stream, which can be null.
                val inputStream =
                    if (urlConnection.responseCode == Constants.RequestCode.SUCCESS) urlConnection.inputStream else urlConnection.errorStream
                // If reading fails, the stream is closed quietly and the body becomes null. On
                // success it is closed in the also block.
                val byteArray = try {
                    inputStream.readBytes()
                } catch (e: Throwable) {
                    runCatching {
                        inputStream?.close()
                    }
                    null
                }?.also {
                    inputStream?.close()
                }

                return TrackResponse(
                    urlConnection.responseCode,
                    urlConnection.responseMessage,
                    urlConnection.headerFields.filter { it.key != null && !it.value.isNullOrEmpty() }
                        .map { it.key!! to it.value.joinToString() }.toMap().toMutableMap(),
                    {
                        byteArray
                    },
                    {
                        // This is read from the connection when the lambda runs, and it is -1 when
                        // the length is unknown.
                        urlConnection.contentLength.toLong()
                    },
                    trackRequest.configs
                )
            } catch (e: Exception) {
                logger.e("TAPHTTP_DEFAULT_NetworkAdapter", "Request error ${e.getStackMsg()}")

                return TrackResponse(
                    Constants.RequestCode.HTTP_BAD_REQUEST,
                    e.message.orEmpty(),
                    mutableMapOf<String, String>(),
                    { ByteArray(0) },
                    { 0L },
                    trackRequest.configs
                )
            }


        }
    }

    @JvmStatic
    private var isSupportOkhttp: Boolean = true


    /**
     * Returns one of the two shared adapter instances; no new adapter is created per call.
     */
    @JvmStatic
    fun getDefault(): INetworkAdapter {
        return if (isSupportOkhttp) {
            OKHTTP_DEFAULT
        } else {
            HTTP_CONNECTION_DEFAULT
        }
    }
}
