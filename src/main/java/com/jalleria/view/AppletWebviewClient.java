package com.jalleria.view;

import android.webkit.WebView;

import com.quick.jsbridge.view.webview.ILoadPage;
import com.quick.jsbridge.view.webview.QuickWebviewClient;

/**
 * The applet's WebViewClient: the container's routing (bundled JS SDK, offline files, payment
 * urls) for applet pages.
 */
public class AppletWebviewClient extends QuickWebviewClient {
    /**
     * Set by the bottom sheet's restart. WebView keeps the current page when its history is
     * cleared, so the history is cleared once the start address has become the current page.
     */
    public boolean clearHistory;

    public AppletWebviewClient(ILoadPage loadPage) {
        super(loadPage);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (clearHistory) {
            clearHistory = false;
            view.clearHistory();
        }
    }
}
