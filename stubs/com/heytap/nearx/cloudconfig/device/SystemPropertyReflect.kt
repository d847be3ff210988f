// Stand-in for the cloud-config SDK's system-property reader (not served by any registry): reads
// android.os.SystemProperties through reflection; null (or def) when absent or unreadable.
package com.heytap.nearx.cloudconfig.device

object SystemPropertyReflect {
    fun get(key: String): String? = runCatching {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as String?
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    fun get(key: String, def: String): String = get(key) ?: def
}
