/*
 * A typed key/value store shaped like SharedPreferences. Each getter takes the value to return in
 * place of a missing one, and AppExitReasonHelper relies on a null default to tell that a key is
 * absent.
 */
package com.heytap.nearx.track.internal.storage

interface ISharePreIO {
    fun apply(key: String, value: String?)
    fun apply(key: String, value: Int)
    fun apply(key: String, value: Long)
    fun apply(key: String, value: Float)
    fun apply(key: String, value: Set<String>?)
    fun apply(key: String, value: Boolean)
    fun getString(key: String, def: String?): String?
    fun getInt(key: String, def: Int): Int
    fun getLong(key: String, def: Long): Long
    fun getFloat(key: String, def: Float): Float
    fun getStringSet(key: String, def: Set<String>?): Set<String>?
    fun getBoolean(key: String, def: Boolean): Boolean
    fun removeKey(key: String)
}
