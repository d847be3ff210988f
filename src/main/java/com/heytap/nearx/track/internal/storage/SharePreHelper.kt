package com.heytap.nearx.track.internal.storage

import android.content.Context
import android.content.SharedPreferences
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.extension.isUserUnlocked

internal object SharePreHelper {

    /**
     * track_sp
     */
    private const val TABLE_NAME_TRACK = "track_sp"


    /**
     * Built on the first unlocked call to getTrackSp, so GlobalConfigHelper.application must be
     * set by then.
     */
    private val trackSpIO: ISharePreIO by lazy {
        SharePreIO(
            GlobalConfigHelper.application,
            TABLE_NAME_TRACK
        )
    }


    internal fun getTrackSp(): ISharePreIO {
        // The lock state is checked on every call, so a caller that keeps the returned object
        // keeps the no-op one even after the user unlocks.
        return if (isUserUnlocked) trackSpIO else EmptySharePreIO.instance
    }


    internal class SharePreIO(context: Context, tableName: String) :
        ISharePreIO {
        /**
         * Opened once per instance with MODE_PRIVATE, so only this app can read the file.
         */
        private val sharedPreference =
            context.getSharedPreferences(tableName, Context.MODE_PRIVATE)

        /**
         * One editor is kept and reused by every write below rather than a fresh edit() per call.
         */
        private val editor = sharedPreference.edit()

        override fun apply(key: String, value: String?) {
            // Each typed apply writes asynchronously through Editor.apply, so the value is visible
            // to the getters at once but may reach disk later.
            editor.putString(key, value).apply()
        }

        override fun apply(key: String, value: Int) {
            editor.putInt(key, value).apply()
        }

        override fun apply(key: String, value: Long) {
            editor.putLong(key, value).apply()
        }

        override fun apply(key: String, value: Float) {
            editor.putFloat(key, value).apply()
        }

        override fun apply(key: String, value: Set<String>?) {
            editor.putStringSet(key, value).apply()
        }

        override fun apply(key: String, value: Boolean) {
            editor.putBoolean(key, value).apply()
        }

        override fun getString(key: String, def: String?): String? {
            // Getters read straight from SharedPreferences and return def when the key is absent.
            return sharedPreference.getString(key, def)
        }

        override fun getInt(key: String, def: Int): Int {
            return sharedPreference.getInt(key, def)
        }

        override fun getLong(key: String, def: Long): Long {
            return sharedPreference.getLong(key, def)
        }

        override fun getFloat(key: String, def: Float): Float {
            return sharedPreference.getFloat(key, def)
        }

        override fun getStringSet(key: String, def: Set<String>?): Set<String>? {
            return sharedPreference.getStringSet(key, def)
        }

        override fun getBoolean(key: String, def: Boolean): Boolean {
            return sharedPreference.getBoolean(key, def)
        }

        override fun removeKey(key: String) {
            editor.remove(key)
            // Unlike the writes, removal uses commit, which blocks until the change is on disk;
            // its boolean result is ignored.
            editor.commit()
        }

    }


    /**
     * Writes and removals do nothing, and every getter returns its def argument unchanged, so a
     * caller sees an always-empty store.
     */
    internal class EmptySharePreIO :
        ISharePreIO {
        override fun apply(key: String, value: String?) {
        }

        override fun apply(key: String, value: Int) {
        }

        override fun apply(key: String, value: Long) {
        }

        override fun apply(key: String, value: Float) {
        }

        override fun apply(key: String, value: Set<String>?) {
        }

        override fun apply(key: String, value: Boolean) {
        }

        override fun getString(key: String, def: String?): String? {
            return def
        }

        override fun getInt(key: String, def: Int): Int {
            return def
        }

        override fun getLong(key: String, def: Long): Long {
            return def
        }

        override fun getFloat(key: String, def: Float): Float {
            return def
        }

        override fun getStringSet(key: String, def: Set<String>?): Set<String>? {
            return def
        }

        override fun getBoolean(key: String, def: Boolean): Boolean {
            return def
        }

        override fun removeKey(key: String) {
        }

        companion object {
            /**
             * A single shared instance, created on first use.
             */
            val instance by lazy {
                EmptySharePreIO()
            }
        }

    }

}
