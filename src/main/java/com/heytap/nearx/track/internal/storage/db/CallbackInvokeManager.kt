/*
 * Stores callbacks in two concurrent maps under integer tokens, so a caller can register a
 * callback now and look it up later by its token. A lookup also removes the entry, so each
 * registered callback can be fetched at most once. A null callback gets the token -1 and nothing
 * is stored.
 */
package com.heytap.nearx.track.internal.storage.db

import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class CallbackInvokeManager {
    private val callbackMap = ConcurrentHashMap<Int, (() -> Unit)>()

    private val callbackArgumentMap = ConcurrentHashMap<Int, ((Any?) -> Unit)>()
    /**
     * The fixed seed 23 makes each new instance draw the same sequence of offsets on every run.
     */
    private val random = Random(23)

    /**
     * The token is the callback's hashCode plus an offset from 0 to 9999.
     */
    fun joinTaskMap(callback: (() -> Unit)?): Int {
        var token = -1
        callback?.apply {
            token = this.hashCode() + random.nextInt(10000)
            callbackMap[token] = this
        }
        return token
    }

    fun <T> joinArgumentTaskMap(callback: ((T) -> Unit)?): Int {
        var token = -1
        callback?.apply {
            token = this.hashCode() + random.nextInt(10000)
            callbackArgumentMap[token] = this as ((Any?) -> Unit)
        }
        return token
    }

    /**
     * A second lookup with the same key returns null because the entry is removed on the first
     * lookup.
     */
    fun <T> getArgumentTaskMap(key: Int): ((T) -> Unit)? {
        return callbackArgumentMap[key]?.also {
            callbackArgumentMap.remove(key)
        } as ((T) -> Unit)?
    }

    fun getTask(key: Int): (() -> Unit)? {
        return callbackMap[key]?.also {
            callbackMap.remove(key)
        }
    }
}
