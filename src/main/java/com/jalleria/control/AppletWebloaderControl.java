/*
 * Makes the jsbridge web loader install an AppletWebviewClient and a QuickWebChromeClient on the
 * web view, both built from the base class's pageLoad. The client is also kept in a public field.
 */
package com.jalleria.control;

import com.jalleria.view.AppletWebviewClient;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.control.IWebloaderControl;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.webview.QuickWebChromeClient;
import com.quick.jsbridge.view.webview.QuickWebView;

public class AppletWebloaderControl extends IWebloaderControl {
    // Set in initWebView, which the super constructor calls, so it takes no initializer.
    public AppletWebviewClient webviewClient;

    public AppletWebloaderControl(IQuickFragment fragment, QuickBean bean, QuickWebView wv) {
        super(fragment, bean, wv);
    }

    @Override
    protected void initWebView() {
        // Assigning inside the call keeps the installed client reachable through webviewClient.
        wv.setWebViewClient(webviewClient = new AppletWebviewClient(pageLoad));
        wv.setWebChromeClient(new QuickWebChromeClient(pageLoad));
    }

}
