// Stand-in for baselib's client id utility (not served by any registry): a random id made once per
// install and kept in SharedPreferences; buildIdMap gives it as "clientId" and "localId".
package com.heytap.baselib.utils

import android.content.Context
import java.util.UUID

object ClientIdUtils {
    private const val SP_NAME = "baselib_client_id"

    fun getClientId(context: Context): String {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getString("clientId", null) ?: UUID.randomUUID().toString().also {
            sp.edit().putString("clientId", it).apply()
        }
    }

    fun buildIdMap(context: Context): Map<String, String> {
        val id = getClientId(context)
        return mapOf("clientId" to id, "localId" to id)
    }
}
