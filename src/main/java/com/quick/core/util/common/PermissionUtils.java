/*
 * Checks whether the app holds the camera permission, without asking the user for it.
 */
package com.quick.core.util.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    /**
     * True when the camera permission is granted.
     */
    public static boolean checkPermissionAndCamera(Context context) {
        // Only a PERMISSION_GRANTED result counts; any other result returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
