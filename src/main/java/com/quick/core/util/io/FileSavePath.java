package com.quick.core.util.io;

import android.content.Context;

import java.io.File;

/**
 * The app's own folders for files it saves. Each path ends with a separator, so callers append a
 * file name directly.
 */
public class FileSavePath {

    /**
     * Folder for temporary files, such as a photo the camera is about to write.
     */
    public static String getTempFolder(Context context) {
        return getFolder(context, "temp");
    }

    /**
     * Folder for the user's files, such as compressed videos.
     */
    public static String getUserFolder(Context context) {
        return getFolder(context, "user");
    }

    private static String getFolder(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, name);
        folder.mkdirs();
        return folder.getPath() + File.separator;
    }
}
