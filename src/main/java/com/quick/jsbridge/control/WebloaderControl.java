/*
 * Concrete loader that fills in initWebView by attaching Quick WebView and Chrome clients, both
 * driven by the shared pageLoad listener.
 */
package com.quick.jsbridge.control;

import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.webview.QuickWebChromeClient;
import com.quick.jsbridge.view.webview.QuickWebView;
import com.quick.jsbridge.view.webview.QuickWebviewClient;

public class WebloaderControl extends IWebloaderControl {


    public WebloaderControl(IQuickFragment quickFragment, QuickBean bean, QuickWebView wv) {
        super(quickFragment, bean, wv);
    }

    @Override
    public void initWebView() {
        // Both clients report page events to the same pageLoad instance built by the base
        // constructor.
        wv.setWebViewClient(new QuickWebviewClient(pageLoad));
        wv.setWebChromeClient(new QuickWebChromeClient(pageLoad));
    }
}
