/*
 * Works out once whether the current process is the app's main one by comparing its process name
 * with the package name. On Android P and later the name comes from Application.getProcessName,
 * and before that from the running-process list.
 */
package com.heytap.nearx.track.internal.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper

/**
 * Whether this process is the app's main one (its name is the package name).
 */
object ProcessUtil {
    /**
     * Computed on the first isMainProcess call and then cached, so GlobalConfigHelper.application
     * must be set by then.
     */
    private val mainProcess: Boolean by lazy {
        val context = GlobalConfigHelper.application
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // When the name cannot be found, for example because runningAppProcesses is null or lacks
        // this pid, the process counts as the main one.
        name == null || name == context.packageName
    }

    fun isMainProcess(): Boolean = mainProcess
}
