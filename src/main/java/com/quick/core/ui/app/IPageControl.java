/*
 * Defines the scaffold that a page host drives. The hosts shown here call initBaseView first and
 * then setLayout, which fills the content frame, and findViewById, which looks views up. The nav
 * bar and status page can be swapped through their setters. isFragment and getFragment tell
 * whether an activity or a fragment owns the page.
 */
package com.quick.core.ui.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalleria.control.IAppletNbControl;

/**
 * A page's scaffold: nav bar, content frame, status page, loading and toasts, for an activity or a
 * fragment host.
 */
public interface IPageControl {
    void setOrientation();

    void onResume();

    void onDestroy();

    View initBaseView(LayoutInflater inflater, ViewGroup container);

    void showLoading();

    void showLoading(String title);

    void hideLoading();

    void toast(String msg);

    void setTitle(String title);

    void setTitle(String[] titles);

    INbControl.INbOnClick getNbOnClick();

    Context getContext();

    Activity getActivity();

    Object getFragment();

    View getRootView();

    FrameLayout getBaseContent();

    View findViewById(int id);

    INbControl getNbBar();

    void setNbBar(INbControl nbBar);

    IErrorControl getStatusPage();

    void setStatusPage(IErrorControl statusPage);

    void setLayout(int layout);

    void setLayout(View layout);

    /**
     * AppletBaseFment calls this from onDestroyView, while FrmBaseActivity calls onDestroy from
     * its own onDestroy.
     */
    void onDestroyFragmentView();

    boolean isFragment();

    IAppletNbControl getCapSuleCtl();
}
