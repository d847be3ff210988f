// Stand-in for AgentWeb (com.just.agentweb, not served by Maven Central), the WebView wrapper: it
// puts a WebView and an optional loading indicator into a parent view, turns JavaScript on, loads
// pages (GET or POST) and handles going back.
package com.just.agentweb;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class AgentWeb {
    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public WebView getWebView() {
        return webView;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    /** Loads url with postData as the body of a POST request. */
    public AgentWeb postUrl(String url, byte[] postData) {
        webView.postUrl(url, postData);
        return this;
    }

    /** Goes one page back; false when there is no page to go back to. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** The back key goes one page back; other keys are not handled. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public static class Builder {
        private final Fragment fragment;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private BaseIndicatorView indicator;
        private WebView webView;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /** The indicator shown while a page loads; none when null. */
        public Builder setCustomIndicator(BaseIndicatorView indicator) {
            this.indicator = indicator;
            return this;
        }

        public Builder setWebView(WebView webView) {
            this.webView = webView;
            return this;
        }

        public AgentWeb createAgentWeb() {
            WebView view = webView != null ? webView : new WebView(fragment.requireActivity());
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);
            parent.addView(view, layoutParams);
            if (indicator != null) {
                parent.addView(indicator, indicator.offerLayoutParams());
                indicator.hide();
                final BaseIndicatorView shown = indicator;
                view.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView v, int newProgress) {
                        shown.setProgress(newProgress);
                        if (newProgress < 100) {
                            shown.show();
                        } else {
                            shown.hide();
                        }
                    }
                });
            }
            return new AgentWeb(view);
        }
    }
}
