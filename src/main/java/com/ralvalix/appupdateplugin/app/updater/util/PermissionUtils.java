/*
 * Singleton enum that checks read and write external storage and phone state permissions for an
 * activity. verifyReadAndWritePermissions reads all three through checkPermission and, if any is
 * missing, requests the whole set with the caller's request code and returns false. The user's
 * answer arrives later in the activity's permission callback under that code.
 */
package com.ralvalix.appupdateplugin.app.updater.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public enum  PermissionUtils {

    /**
     * Sole instance; callers reach the methods through PermissionUtils.INSTANCE.
     */
    INSTANCE;

    /*
     定义STORAGE所需要的权限
     */
    private String[] PERMISSIONS_STORAGE = {
            //存储
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * 检测读写存储及电话状态权限, 缺少时发起申请
     *
     * @param activity
     * @param requestCode
     * @return 权限全部已授予时返回true
     */
    public boolean verifyReadAndWritePermissions(Activity activity, int requestCode) {
        //检测是否有读写及电话状态的权限
        int readPermissions = checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissions = checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int phonePermissions = checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
        if (readPermissions != PackageManager.PERMISSION_GRANTED || writePermissions != PackageManager.PERMISSION_GRANTED
                || phonePermissions != PackageManager.PERMISSION_GRANTED) {
            // All three permissions are requested even if only one is missing; the request is
            // asynchronous, so false means a request was made, not that it was denied.
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * @param activity
     * @param permission
     */
    public int checkPermission(Activity activity, String permission) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as an int, which the
        // caller compares.
        return ActivityCompat.checkSelfPermission(activity, permission);
    }
}
