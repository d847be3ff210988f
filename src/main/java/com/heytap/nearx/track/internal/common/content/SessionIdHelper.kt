package com.heytap.nearx.track.internal.common.content

import java.util.UUID

/**
 * The current visit's id; a new one starts with each new session.
 */
object SessionIdHelper {
    @Volatile
    var sessionId: String = UUID.randomUUID().toString()
        private set

    fun updateSessionId() {
        sessionId = UUID.randomUUID().toString()
    }
}
