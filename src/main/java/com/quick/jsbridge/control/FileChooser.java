/*
 * Connects a page's file input to an activity-result round trip. showFileChooser keeps the
 * WebView's callback and launches the chooser intent; onChooseFileResult must then receive the
 * result to complete that callback. Only one callback is pending at a time.
 */
package com.quick.jsbridge.control;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.quick.jsbridge.view.IQuickFragment;

/**
 * An &lt;input type="file"&gt; of the page: opens the system chooser and hands the chosen files back.
 */
public class FileChooser {
    public static final int FILE_CHOOSER_REQUEST_CODE = 8194;
    public static String permissionPath;
    private final IQuickFragment quickFragment;
    private ValueCallback<Uri[]> filePathCallback;

    public FileChooser(IQuickFragment quickFragment) {
        this.quickFragment = quickFragment;
    }

    public boolean showFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A callback still pending is given null first, which releases the earlier file input
        // before it is replaced.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        quickFragment.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
        return true;
    }

    public void onChooseFileResult(int requestCode, int resultCode, android.content.Intent data) {
        // Results with another request code, or arriving when nothing is pending, are ignored; a
        // cancelled chooser delivers null.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK
                ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : null);
        filePathCallback = null;
    }
}
