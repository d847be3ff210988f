// Stand-in for EasyFloat (float window over WindowManager): the overlay permission, asked for in
// the system settings.
package com.lzf.easyfloat.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lzf.easyfloat.interfaces.OnPermissionResult;

public class PermissionUtils {
    public static boolean checkPermission(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    /** Opens the settings page when the permission is missing; answers with the current state. */
    public static void requestPermission(Activity activity, OnPermissionResult result) {
        if (!checkPermission(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        result.permissionResult(checkPermission(activity));
    }
}
