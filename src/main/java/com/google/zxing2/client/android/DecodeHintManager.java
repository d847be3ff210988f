package com.google.zxing2.client.android;

import android.content.Intent;

import com.google.zxing.DecodeHintType;

import java.util.Map;

/**
 * zxing-android-embedded's DecodeHintManager: the decode hints an intent's extras carry.
 */
public final class DecodeHintManager {

    private DecodeHintManager() {
    }

    public static Map<DecodeHintType, Object> parseDecodeHints(Intent intent) {
        return com.google.zxing.client.android.DecodeHintManager.parseDecodeHints(intent);
    }
}
