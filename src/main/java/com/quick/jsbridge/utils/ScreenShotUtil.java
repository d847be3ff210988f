/*
 * Reports screenshots to a page: one static media-store observer, registered on the application
 * context, looks up the newest image on each change and passes its path to screenCallback.
 * startListener always stores the new callback but registers the observer only once. stopListener
 * unregisters it, so a later start registers a fresh one. Both methods are synchronized on the
 * class around the shared observer.
 */
package com.quick.jsbridge.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.quick.jsbridge.bridge.Callback;

import java.util.Collections;
import java.util.Locale;

/**
 * Watches the media store for new images whose path names a screenshot and reports each one's
 * path to the page.
 */
public class ScreenShotUtil {
    public static Callback screenCallback;
    private static ContentObserver observer;

    public static synchronized void startListener(final Context context, Callback callback) {
        // This is set before the early return, so a repeated start sends reports to the newest
        // callback without adding a second observer.
        screenCallback = callback;
        if (observer != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                String path = latestImagePath(appContext);
                // Lower-casing with Locale.US makes a path such as ".../Screenshots/a.png" or
                // ".../SCREENSHOT_1.png" match alike.
                if (path != null && path.toLowerCase(Locale.US).contains("screenshot") && screenCallback != null) {
                    screenCallback.applySuccess(Collections.singletonMap("path", path));
                }
            }
        };
        appContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public static synchronized void stopListener(Context context) {
        if (observer != null) {
            context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private static String latestImagePath(Context context) {
        // Rows are sorted by DATE_ADDED descending, so the first row is the newest image. No rows,
        // a null cursor or a query error all give null.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
