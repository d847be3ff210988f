/*
 * Calls the library's static helpers and its broadcast receiver directly, with native graphics
 * enabled so bitmaps hold real pixels. The screenshot test fills a visible activity with red and
 * checks the shot's scale and colour. The stream test checks a full read and the empty result for
 * a missing path. The receiver test sends close-system-dialogs broadcasts with several reasons and
 * records which listener methods fire.
 */
package com.rensanor.appbasenativeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.rensanor.appbasenativeplugin.security.BitmapUtils;
import com.rensanor.appbasenativeplugin.security.MyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The appbasenativeplugin library calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppBaseNativeTest {
    @Test
    public void activityShotTakesTheTopLeftOfTheScreen() {
        // visible() attaches the window so the decor view can be drawn; idling the looper lets
        // layout run before the shot is taken.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        View red = new View(activity);
        red.setBackgroundColor(Color.RED);
        activity.setContentView(red);
        ShadowLooper.idleMainLooper();
        Bitmap shot = BitmapUtils.activityShot(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The shot is one sixteenth of the screen width, so a 320-pixel display gives a 20-pixel
        // shot; its centre pixel must be the red background.
        assertEquals(width / 16, shot.getWidth());
        assertEquals(Color.RED, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
    }

    @Test
    public void readStreamReturnsTheFileOrNothing() throws Exception {
        // The 3000 bytes cycle through every byte value, wrapping after 255, so any lost or
        // reordered chunk changes the array.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.bin");
        Files.write(file.toPath(), bytes);
        assertArrayEquals(bytes, BitmapUtils.readStream(file.getPath()));
        // A missing file gives an empty array rather than null or an exception.
        assertEquals(0, BitmapUtils.readStream(file.getPath() + ".missing").length);
    }

    @Test
    public void receiverReportsHomeAndRecentKeys() {
        List<String> keys = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(new MyReceiver(new MyReceiver.OnkeyListener() {
            public void onHomeClick() { keys.add("home"); }
            public void onRecentClick() { keys.add("recent"); }
        }), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), Context.RECEIVER_EXPORTED);
        // Only "homekey" and "recentapps" reach the listener; "globalscreen" and a missing reason
        // call nothing, so exactly two entries arrive, in send order.
        for (String reason : new String[]{"homekey", "recentapps", "globalscreen", null}) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("home", "recent"), keys);
    }
}
