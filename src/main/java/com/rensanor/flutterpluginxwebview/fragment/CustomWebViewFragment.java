/*
 * Loads the page like AgentWebFragment. Its configure hook runs in onViewCreated after AgentWeb is
 * built and before the page loads, and it changes the BridgeWebView view itself rather than the
 * WebSettings it is handed.
 */
package com.rensanor.flutterpluginxwebview.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

/** AgentWebFragment whose WebView is set up here: white, without scroll bars or over-scroll. */
public class CustomWebViewFragment extends AgentWebFragment {
    public static AgentWebFragment getInstance(Bundle bundle) {
        return withArguments(new CustomWebViewFragment(), bundle);
    }

    @Override
    protected void configure(WebSettings settings) {
        mBridgeWebView.setBackgroundColor(Color.WHITE);
        mBridgeWebView.setVerticalScrollBarEnabled(false);
        mBridgeWebView.setHorizontalScrollBarEnabled(false);
        mBridgeWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
