package com.quick.jsbridge.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells a listener when the app comes to the foreground (first activity started) and goes to the
 * background (last one stopped).
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    public interface AppStateChangeListener {
        void appTurnIntoForeground();

        void appTurnIntoBackGround();
    }

    private final AppStateChangeListener listener;
    // track is called from a page on screen, so one activity is started already.
    private int startedCount = 1;

    private AppStateMonitor(AppStateChangeListener listener) {
        this.listener = listener;
    }

    public static void track(Application application, AppStateChangeListener listener) {
        application.registerActivityLifecycleCallbacks(new AppStateMonitor(listener));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0) {
            listener.appTurnIntoForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            listener.appTurnIntoBackGround();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
