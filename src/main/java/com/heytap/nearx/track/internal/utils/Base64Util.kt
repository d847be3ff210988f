/*
 * Encodes and decodes strings with URL-safe Base64 using the platform default charset, returning
 * an empty string instead of throwing on any failure.
 */
package com.heytap.nearx.track.internal.utils

import android.util.Base64

object Base64Util {
    private val TAG = "Base64Util"

    fun base64Encode(str: String): String {
        return try {
            String(Base64.encode(str.toByteArray(), Base64.URL_SAFE))
        } catch (e: Exception) {
            ""
        }
    }

    fun base64Decode(str: String?): String {
        return try {
            String(Base64.decode(str, Base64.URL_SAFE))
        } catch (e: Exception) {
            ""
        }
    }
}
