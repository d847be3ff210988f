/*
 * Both helpers wrap their work in runCatching and return null on any failure, so callers have to
 * handle null.
 */
package com.heytap.nearx.track.internal.upload.net

import android.net.SSLCertificateSocketFactory
import android.net.SSLSessionCache
import java.security.KeyStore
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS set-up of the HttpURLConnection adapter: the system's trust manager and a socket factory
 * that keeps sessions in a cache.
 */
internal object SSLHelper {
    fun systemDefaultTrustManager(): X509TrustManager? = runCatching {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's installed CA certificates.
        factory.init(null as KeyStore?)
        // The first X509 manager is taken, and null is returned when there is none.
        factory.trustManagers.firstOrNull { it is X509TrustManager } as X509TrustManager?
    }.getOrNull()

    @Suppress("DEPRECATION")
    fun createSslSocketFactory(trustManager: X509TrustManager, sslSessionCache: SSLSessionCache): SSLSocketFactory? =
        runCatching {
            (SSLCertificateSocketFactory.getDefault(10_000, sslSessionCache) as SSLCertificateSocketFactory).apply {
                // The factory's trust managers are replaced by the one passed in.
                setTrustManagers(arrayOf(trustManager))
            }
        }.getOrNull()
}
