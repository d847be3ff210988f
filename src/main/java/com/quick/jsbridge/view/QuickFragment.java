package com.quick.jsbridge.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belribex.h5_hybrid_plugin.R;
import com.jalleria.control.AppletPageControl;
import com.jalleria.fragment.AppletBaseFment;
import com.jalleria.view.AppletBottomSheet;
import com.quick.core.ui.app.IPageControl;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.control.IWebloaderControl;
import com.quick.jsbridge.control.WebloaderControl;
import com.quick.jsbridge.manager.FloatWindowManager;
import com.quick.jsbridge.view.webview.QuickWebView;

/**
 * Shows one H5 page of the container: the WebView, its loader control and the audio panel.
 */
public class QuickFragment extends AppletBaseFment implements IQuickFragment {
    private QuickWebView wv;
    private RelativeLayout audioRlayout;
    private ProgressBar progressBar;
    private QuickBean bean;
    private WebloaderControl control;

    public static QuickFragment newInstance(QuickBean bean) {
        QuickFragment fragment = new QuickFragment();
        Bundle args = new Bundle();
        args.putSerializable("bean", bean);
        args.putInt(AppletPageControl.PAGE_STYLE, bean.pageStyle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLayout(R.layout.quick_fragment);
        bean = (QuickBean) getArguments().getSerializable("bean");
        if (bean != null && bean.appTitle != null) {
            pageControl.setTitle(bean.appTitle);
        }
        wv = (QuickWebView) findViewById(R.id.wv);
        audioRlayout = (RelativeLayout) findViewById(R.id.audio_rl);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        control = new WebloaderControl(this, bean, wv);
        pageControl.getStatusPage().setClickButton(getString(R.string.status_page_reload), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                control.loadLastPage(true);
            }
        });
        control.loadPage();
    }

    @Override
    public IPageControl getPageControl() {
        return pageControl;
    }

    @Override
    public IWebloaderControl getWebloaderControl() {
        return control;
    }

    @Override
    public QuickWebView getQuickWebView() {
        return wv;
    }

    @Override
    public QuickBean getQuickBean() {
        return bean;
    }

    @Override
    public void setQuickBean(QuickBean bean) {
        this.bean = bean;
    }

    @Override
    public RelativeLayout getAudioRlayout() {
        return audioRlayout;
    }

    @Override
    public AppletBottomSheet getAppletBottomSheet() {
        return null;
    }

    @Override
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        control.onResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        control.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        control.onPause();
    }

    @Override
    public void onDestroyView() {
        control.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onNbBack() {
        if (wv.canGoBack()) {
            wv.goBack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * The capsule's more opens the float list, where the page can be minimised.
     */
    @Override
    public void onCapSuleMore() {
        FloatWindowManager.shared().showFloatDetail();
    }
}
