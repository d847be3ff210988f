/*
 * Turns ACTION_CLOSE_SYSTEM_DIALOGS broadcasts into callbacks on the OnkeyListener passed at
 * construction, dispatching on the "reason" extra. A home-key reason calls onHomeClick and a
 * recent-apps reason calls onRecentClick. A global-screen reason is only logged, while other
 * actions and a missing reason are ignored.
 */
package com.rensanor.appbasenativeplugin.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//监听Home键和Recent键
public class MyReceiver extends BroadcastReceiver {
    public static final String TAG = MyReceiver.class.getSimpleName();
    private final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";// Home键
    private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps"; //长按home键
    private final String SYSTEM_DIALOG_REASON_GLOBAL_SCREEN = "globalscreen";// 长按电源键
    private OnkeyListener onkeyListener;

    /**
     * The listener must be non-null, since it is called without a check whenever a home or recent
     * reason arrives.
     */
    public MyReceiver(OnkeyListener onkeyListener) {
        this.onkeyListener = onkeyListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Without a reason extra there is nothing to dispatch, so the broadcast is dropped.
            if (reason == null) return;
            Log.d(TAG, "action = " + action);
            // Reasons are compared exactly and case-sensitively, and any unrecognized value falls
            // through every branch.
            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                // Home键
                onkeyListener.onHomeClick();
            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                // 长按Home键
                onkeyListener.onRecentClick();
            } else if (reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_SCREEN)) {
                // 长按电源键
                Log.d(TAG, "长按电源键");
            }
        }
    }


    /**
     * Implementations run inside onReceive, so they should return quickly.
     */
    public interface OnkeyListener {
        void onHomeClick();

        void onRecentClick();
    }
}
