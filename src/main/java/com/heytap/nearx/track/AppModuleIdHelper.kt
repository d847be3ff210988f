package com.heytap.nearx.track

/**
 * The app's main module id; 0 until the host sets it.
 */
object AppModuleIdHelper {
    @JvmStatic
    var sAppModuleId: Long = 0L
        private set

    @JvmStatic
    fun setAppModuleId(moduleId: Long) {
        sAppModuleId = moduleId
    }
}
