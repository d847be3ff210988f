package com.heytap.nearx.track.internal.utils

/**
 * Reflection helpers for filling beans.
 */
object ReflectUtil {
    /** A new instance through the no-argument constructor, or null if there is none. */
    fun newInstance(clazz: Class<*>): Any? = runCatching {
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }.getOrNull()

    @Throws(NoSuchFieldException::class, IllegalAccessException::class)
    fun setFieldValue(clazz: Class<*>, fieldName: String, target: Any, value: Any?) {
        clazz.getDeclaredField(fieldName).apply { isAccessible = true }.set(target, value)
    }
}
