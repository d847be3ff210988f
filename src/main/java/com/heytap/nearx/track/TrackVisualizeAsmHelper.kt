package com.heytap.nearx.track

import android.app.Application

/**
 * Entry of visual tracking: keeps the application for the hooks that build-time instrumentation
 * would call.
 */
object TrackVisualizeAsmHelper {
    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
    }
}
