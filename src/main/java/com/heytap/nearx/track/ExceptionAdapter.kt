package com.heytap.nearx.track

import com.heytap.nearx.track.internal.db.ExceptionEntity

/**
 * Where recorded exceptions go; the SDK installs one that turns them into track events.
 */
abstract class ExceptionAdapter {
    abstract fun recordException(entity: ExceptionEntity): Boolean

    companion object {
        @Volatile
        internal var adapter: ExceptionAdapter? = null

        @JvmStatic
        fun setExceptionAdapter(adapter: ExceptionAdapter) {
            this.adapter = adapter
        }
    }
}
