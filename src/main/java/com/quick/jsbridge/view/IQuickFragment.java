package com.quick.jsbridge.view;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalleria.view.AppletBottomSheet;
import com.quick.core.ui.app.IPageControl;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.control.IWebloaderControl;
import com.quick.jsbridge.view.webview.QuickWebView;

/**
 * A fragment that shows one page of the H5 container; what the JS modules reach it through.
 */
public interface IQuickFragment {
    IPageControl getPageControl();

    IWebloaderControl getWebloaderControl();

    QuickWebView getQuickWebView();

    QuickBean getQuickBean();

    void setQuickBean(QuickBean bean);

    RelativeLayout getAudioRlayout();

    AppletBottomSheet getAppletBottomSheet();

    ProgressBar getProgressBar();

    void startActivityForResult(Intent intent, int requestCode);
}
