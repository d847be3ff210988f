/*
 * Gives a fragment whose view is built by an AppletPageControl, with the fragment acting as both
 * the nav-bar and the capsule click handler. onCreateView must run before setLayout or
 * findViewById, since both go through pageControl, which is null until then. The remaining click
 * callbacks do nothing here, and subclasses can override them.
 */
package com.jalleria.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalleria.control.AppletPageControl;
import com.jalleria.control.IAppletNbControl;
import com.quick.core.ui.app.INbControl;
import com.quick.core.ui.app.IPageControl;

/**
 * Base fragment of a page with the applet scaffold: nav bar, capsule, content frame and status
 * page. Back and the capsule's close leave the activity.
 */
public class AppletBaseFment extends Fragment implements INbControl.INbOnClick, IAppletNbControl.ICapsuleOnClick {
    protected IPageControl pageControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageControl = new AppletPageControl(this, this, this);
        return pageControl.initBaseView(inflater, container);
    }

    public void setLayout(int layout) {
        pageControl.setLayout(layout);
    }

    public View findViewById(int id) {
        return pageControl.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells the page control that the view is gone. pageControl itself is kept, and the next
        // onCreateView makes a new one.
        pageControl.onDestroyFragmentView();
    }

    @Override
    public void onNbBack() {
        getActivity().finish();
    }

    @Override
    public void onNbLeft(View v) {
    }

    @Override
    public void onNbRight(View v, int index) {
    }

    @Override
    public void onNbTitle(View v) {
    }

    @Override
    public void onNbSearch(String keyWord) {
    }

    @Override
    public void onCapSuleClose() {
        getActivity().finish();
    }

    @Override
    public void onCapSuleMore() {
    }
}
