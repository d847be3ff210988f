// Stand-in for the host's WebView platform-view factory: each view Dart embeds is a WebView that
// loads the "initialUrl" of its creation arguments.
package com.webui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class WebViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final View containerView;

    public WebViewFactory(BinaryMessenger messenger, View containerView) {
        this.messenger = messenger;
        this.containerView = containerView;
    }

    @Override
    public View create(Context context, int viewId, Object args) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        if (args instanceof Map && ((Map<?, ?>) args).get("initialUrl") instanceof String) {
            webView.loadUrl((String) ((Map<?, ?>) args).get("initialUrl"));
        }
        return webView;
    }
}
