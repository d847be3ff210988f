/*
 * Singleton that init registers with the application as its activity lifecycle callbacks. It
 * counts activities that have started but not yet stopped. When that count falls to zero, it
 * reports a visit end to ClientVisitHelper and then tells every listener in the order they were
 * added. Because Android runs these callbacks on the main thread, listeners are called there too.
 */
package com.heytap.nearx.track.internal.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.heytap.nearx.track.internal.autoevent.ClientVisitHelper
import com.heytap.nearx.track.internal.extension.printLogForAnalysis
import com.heytap.nearx.track.internal.upload.TrackUploadManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities: visits go to ClientVisitHelper, and when the last started
 * activity stops the app has gone to the background and every listener is told (the upload
 * manager, which then uploads every module, is the first).
 */
class AppLifeManager private constructor() : Application.ActivityLifecycleCallbacks {

    private val listeners = CopyOnWriteArrayList<IGoBackGroundListener>()
    /**
     * Changed only inside lifecycle callbacks, which Android delivers on the main thread.
     */
    private var startedCount = 0
    private var application: Application? = null

    @Synchronized
    fun init(application: Application) {
        // Calling init again with the same application does not register the callbacks twice,
        // which would double every count.
        if (this.application === application) return
        // The upload manager's listener is added only on the first init, so a later init with
        // another application does not add it again.
        if (this.application == null) TrackUploadManager.addGotoBackgroundListener()
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun addListener(listener: IGoBackGroundListener) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        ClientVisitHelper.onResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        ClientVisitHelper.onPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
        if (startedCount <= 0) {
            startedCount = 0
            "app goto background".printLogForAnalysis(Constants.AutoTestTag.GOTO_BACKGROUND)
            ClientVisitHelper.onGoBackground()
            // The copy-on-write list iterates over a snapshot, so a listener added during this
            // loop is first called on the next background.
            listeners.forEach { it.gotoBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val INSTANCE = AppLifeManager()

        @JvmStatic
        fun getInstance(): AppLifeManager = INSTANCE
    }
}
