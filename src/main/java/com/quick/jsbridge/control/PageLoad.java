/*
 * Receives the WebView's loading callbacks for one fragment and shows their effects in the
 * fragment: a history of loaded urls, the title, the progress bar, and the status page on errors.
 * Both forwardUrl and onPageStarted add to the history. onPageStarted also clears the config flag
 * and hides the status page.
 */
package com.quick.jsbridge.control;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.IErrorControl;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.webview.ILoadPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the page's loading for its fragment: history of loaded urls, title, progress bar and
 * the status page on errors.
 */
public class PageLoad implements ILoadPage {
    private final IQuickFragment quickFragment;
    /**
     * Loaded urls in order, with no two equal neighbours; getHistoryUrl returns this list itself,
     * not a copy.
     */
    private final List<String> historyUrl = new ArrayList<>();
    private final FileChooser fileChooser;
    private boolean hasConfig = false;

    public PageLoad(IQuickFragment quickFragment) {
        this.quickFragment = quickFragment;
        this.fileChooser = new FileChooser(quickFragment);
    }

    @Override
    public IQuickFragment getFragment() {
        return quickFragment;
    }

    public void setHasConfig(boolean hasConfig) {
        this.hasConfig = hasConfig;
    }

    public List<String> getHistoryUrl() {
        return historyUrl;
    }

    @Override
    public FileChooser getFileChooser() {
        return fileChooser;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView load every request itself.
        return null;
    }

    @Override
    public void forwardUrl(WebView view, String url) {
        addHistory(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset at every new page, so a flag set for the previous page does not carry over.
        hasConfig = false;
        addHistory(url);
        IErrorControl statusPage = quickFragment.getPageControl().getStatusPage();
        if (statusPage != null) {
            statusPage.hideStatus();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ProgressBar progressBar = quickFragment.getProgressBar();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, String failingUrl, int errorCode, String description) {
        // Only an error for the page's current url shows the status page, so a failing image on a
        // loaded page is ignored. A null url counts as the page itself.
        if (failingUrl != null && !failingUrl.equals(view.getUrl())) {
            return;
        }
        IErrorControl statusPage = quickFragment.getPageControl().getStatusPage();
        if (statusPage != null) {
            statusPage.showStatus(quickFragment.getPageControl().getContext().getString(R.string.status_page_error));
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = quickFragment.getProgressBar();
        if (progressBar != null) {
            // The bar stays visible while loading, so 45 shows it at 45; reaching 100 hides it.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        quickFragment.getPageControl().setTitle(title);
    }

    private void addHistory(String url) {
        if (TextUtils.isEmpty(url) || IWebloaderControl.BLANK.equals(url)) {
            return;
        }
        // Skips only a repeat of the last entry: loading A, A, B, A gives A, B, A.
        if (historyUrl.isEmpty() || !historyUrl.get(historyUrl.size() - 1).equals(url)) {
            historyUrl.add(url);
        }
    }
}
