package com.heytap.nearx.track.internal.utils

/**
 * Builds a bean from string values keyed by field name; values that do not parse leave the field
 * at its default.
 */
object BeanUtils {
    fun <T> hashMapToJavaBean(map: Map<String, String>, clazz: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        val bean = ReflectUtil.newInstance(clazz) as T
        clazz.declaredFields.forEach { field ->
            val text = map[field.name] ?: return@forEach
            val value: Any? = when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> text.trim().toIntOrNull()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.trim().toLongOrNull()
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> text.trim().toBoolean()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> text.trim().toDoubleOrNull()
                String::class.java -> text
                else -> null
            }
            if (value != null) ReflectUtil.setFieldValue(clazz, field.name, bean as Any, value)
        }
        return bean
    }
}
