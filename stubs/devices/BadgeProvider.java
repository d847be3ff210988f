// Stand-in for the launcher's badge provider (content://com.android.badge, a device): keeps the badge
// count an app sets through call("setAppBadgeCount", extras "app_badge_count").
package devices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class BadgeProvider extends ContentProvider {
    /** The count shown on the app's icon, null until one is set. */
    public Integer count;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"setAppBadgeCount".equals(method)) {
            return super.call(method, arg, extras);
        }
        count = extras.getInt("app_badge_count");
        Log.i("BadgeProvider", "badge count " + count);
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
