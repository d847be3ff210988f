package com.quick.jsbridge.view.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.quick.jsbridge.control.FileChooser;
import com.quick.jsbridge.view.IQuickFragment;

/**
 * What the WebView's clients report about the page being loaded.
 */
public interface ILoadPage {
    IQuickFragment getFragment();

    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    void forwardUrl(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    void onReceivedError(WebView view, String failingUrl, int errorCode, String description);

    void onProgressChanged(WebView view, int newProgress);

    void onReceivedTitle(WebView view, String title);

    FileChooser getFileChooser();
}
