package com.jalleria.view;

import com.quick.jsbridge.view.webview.ILoadPage;
import com.quick.jsbridge.view.webview.QuickWebviewClient;

/**
 * The applet's WebViewClient: the container's routing (bundled JS SDK, offline files, payment
 * urls) for applet pages.
 */
public class AppletWebviewClient extends QuickWebviewClient {
    public AppletWebviewClient(ILoadPage loadPage) {
        super(loadPage);
    }
}
