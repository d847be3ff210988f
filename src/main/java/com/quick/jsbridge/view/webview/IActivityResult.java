package com.quick.jsbridge.view.webview;

import android.content.Intent;

/**
 * A result of an activity the page started.
 */
public interface IActivityResult {
    void onResult(int requestCode, int resultCode, Intent data);
}
