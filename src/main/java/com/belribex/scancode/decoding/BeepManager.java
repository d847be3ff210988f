package com.belribex.scancode.decoding;

import android.app.Activity;

/**
 * Beeps and/or vibrates when a code is scanned: hands on to zxing-android-embedded's BeepManager.
 */
public class BeepManager {
    private final com.google.zxing.client.android.BeepManager beepManager;

    public BeepManager(Activity activity) {
        beepManager = new com.google.zxing.client.android.BeepManager(activity);
    }

    public void playBeepSoundAndVibrate(boolean beep, boolean vibrate) {
        beepManager.setBeepEnabled(beep);
        beepManager.setVibrateEnabled(vibrate);
        beepManager.playBeepSoundAndVibrate();
    }
}
