/*
 * Builds and runs the page chrome for an applet screen hosted by an Activity or a Fragment. It
 * inflates a base layout whose vertical root holds, from top to bottom, an optional navigation
 * bar, the content frame and a status page, with a capsule control built over the whole root view.
 * The launch bundle (activity intent extras or fragment arguments) is read at construction and
 * picks the bar style and the initial title. initBaseView must run before any method that touches
 * rootView, rootLayout or baseContent, because they are only assigned there. setLayout then puts
 * the page's own view in the content frame and binds it with ButterKnife.
 */
package com.jalleria.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.baseapp.baseactivity.control.StatusControl;
import com.quick.core.ui.app.IErrorControl;
import com.quick.core.ui.app.INbControl;
import com.quick.core.ui.app.IPageControl;
import com.quick.core.ui.widget.ToastUtil;

public class AppletPageControl implements IPageControl {
    /**
     * Holds the StatusControl created in initStatuPage until setStatusPage replaces it.
     */
    private IErrorControl statusControl;
    private Unbinder unbinder;
    private FrameLayout baseContent;
    private INbControl nbBar;


    private Fragment v4Fragment;
    private ProgressDialog mProgressHUD;
    private View rootView;

    private LinearLayout rootLayout;

    private INbControl.INbOnClick nbOnClick;
    private IAppletNbControl.ICapsuleOnClick capsuleOnClick;
    public static final String PAGE_TITLE = "pageTitle";
    public static final String PAGE_STYLE = "pageStyle";
    public static final int NBBAR_STYLE_DEFAULT = 1;
    public static final int NBBAR_STYLE_SEARCH = 2;
    public static final int NBBAR_STYLE_NONE = -1;
    private Activity activity;
    /**
     * 屏幕方向，默认竖屏  0 横屏  1竖屏  -1 不确定
     */
    public static final String SCREEN_ORIENTATION = "orientation";


    /**
     * The activity path reads intent extras and applies the requested orientation at once.
     */
    public AppletPageControl(Activity activity, INbControl.INbOnClick nbOnClick, IAppletNbControl.ICapsuleOnClick capsuleOnClick) {
        this.activity = activity;
        this.nbOnClick = nbOnClick;
        this.capsuleOnClick = capsuleOnClick;
        bundle = activity.getIntent().getExtras();
        setOrientation();
    }

    /**
     * The host activity is captured once here and used for context, dialogs and toasts. This path
     * never calls setOrientation.
     */
    public AppletPageControl(Fragment v4Fragment, INbControl.INbOnClick nbOnClick, IAppletNbControl.ICapsuleOnClick capsuleOnClick) {
        this.v4Fragment = v4Fragment;
        this.activity = v4Fragment.getActivity();
        this.nbOnClick = nbOnClick;
        this.capsuleOnClick = capsuleOnClick;
        bundle = v4Fragment.getArguments();
    }


    @Override
    public void setOrientation() {
        // A missing extra yields 1. A value such as 20 falls outside -1..14 and leaves the current
        // orientation untouched.
        int screen = getActivity().getIntent().getIntExtra(SCREEN_ORIENTATION, 1);
        // 只接受有效的屏幕方向取值
        if (screen > -2 && screen < 15) {
            getActivity().setRequestedOrientation(screen);
        }
    }

    private Bundle bundle;


    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
    }

    /**
     * 创建view
     *
     * @param inflater
     * @param container
     * @return
     */
    @Override
    public View initBaseView(LayoutInflater inflater, ViewGroup container) {
        // rootView must be assigned first because findViewById delegates to it. The bar is
        // inserted at index 0 before the status page is appended, so the bar ends up on top and
        // the status page last.
        rootView = inflater.inflate(R.layout.applet_frm_base, null);
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        initNbBar();

        initCapSule(rootView);

        baseContent = (FrameLayout) findViewById(R.id.baseContent);


        // Only an activity host installs the view itself; a fragment host gets it through the
        // return value.
        if (!isFragment())
            activity.setContentView(rootView);
        // The title is applied after initNbBar, so it reaches the bar if one was created.
        if (bundle != null) {
            setTitle(bundle.getString(PAGE_TITLE));
        }

        initStatuPage();
        return rootView;
    }

    /**
     * Built over the whole rootView, with the capsule click callback passed in at construction.
     */
    private AppletCapSuleCtl capSuleCtl;

    private void initCapSule(View containerView) {
        capSuleCtl = new AppletCapSuleCtl(containerView, getContext(), capsuleOnClick);
    }


    @Override
    public void showLoading() {
        showLoading("");
    }

    @Override
    public void showLoading(String title) {
        // One dialog is created lazily and reused. If it is already showing, it is dismissed and
        // shown again with the new message; a null or empty title falls back to the loading
        // string.
        if (mProgressHUD == null) {
            mProgressHUD = new ProgressDialog(getActivity(), R.style.AlertDialogCustom);
        }
        if (mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
        mProgressHUD.setMessage(TextUtils.isEmpty(title) ? activity.getString(R.string.loading) : title);
        mProgressHUD.show();
    }

    @Override
    public void hideLoading() {
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
        }
    }

    @Override
    public void toast(String msg) {
        // Skipped while there is no activity or it is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ToastUtil.toastShort(getActivity(), msg);
        }
    }

    @Override
    public void setTitle(String title) {
        // Null or empty titles are ignored, as is any title when no bar exists (style other than
        // default).
        if (!TextUtils.isEmpty(title)) {
            if (nbBar != null)
                nbBar.setNbTitle(title);
        }
    }

    @Override
    public void setTitle(String[] titles) {
    }

    @Override
    public INbControl.INbOnClick getNbOnClick() {
        return nbOnClick;
    }

    @Override
    public Context getContext() {
        return activity;
    }


    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Object getFragment() {
        return v4Fragment;
    }

    @Override
    public View getRootView() {
        return rootView;
    }


    @Override
    public FrameLayout getBaseContent() {
        return baseContent;
    }

    @Override
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public INbControl getNbBar() {
        return nbBar;
    }

    @Override
    public void setNbBar(INbControl nbBar) {
        // The old bar is removed only if its view is still the first child. The new bar is always
        // inserted at index 0 and must be non-null, and the bundle title is reapplied to it.
        if (this.nbBar != null && rootLayout.getChildAt(0) == this.nbBar.getRootView()) {
            rootLayout.removeViewAt(0);
        }
        this.nbBar = nbBar;
        rootLayout.addView(nbBar.getRootView(), 0);
        if (bundle != null) {
            setTitle(bundle.getString(PAGE_TITLE));
        }
    }

    @Override
    public IErrorControl getStatusPage() {
        return statusControl;
    }

    @Override
    public void setStatusPage(IErrorControl statusPage) {
        // 当重新设置其自身应该能够判断避免重复设置
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            // Requires initBaseView first, since statusControl is dereferenced. Only the old
            // page's view is removed; the new page's view is not added to rootLayout here.
            if (rootLayout.getChildAt(i) == statusControl.getRootView()) {
                rootLayout.removeView(statusControl.getRootView());
            }
        }
        statusControl = statusPage;
    }


    @Override
    public void setLayout(int layout) {
        setLayout(LayoutInflater.from(getActivity()).inflate(layout, null));
    }

    @Override
    public void setLayout(View layout) {
        getBaseContent().addView(layout);
        // The fragment path keeps the Unbinder for onDestroyFragmentView. The activity path binds
        // against the window set by setContentView in initBaseView.
        if (isFragment()) {
            unbinder = ButterKnife.bind(getFragment(), layout);
        } else {
            ButterKnife.bind(activity);
        }
    }

    @Override
    public void onDestroyFragmentView() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public boolean isFragment() {
        return v4Fragment != null;
    }


    private void initNbBar() {
        // Only style 1 builds a bar. Styles -1, 2 and any other value leave nbBar null, so nothing
        // is added and setTitle does nothing.
        int pageStyle = NBBAR_STYLE_DEFAULT;
        if (bundle != null) {
            pageStyle = bundle.getInt(PAGE_STYLE, NBBAR_STYLE_DEFAULT);
        }
        switch (pageStyle) {
            case NBBAR_STYLE_DEFAULT:
                nbBar = new AppletNbControl(getContext(), nbOnClick);
                break;
            case NBBAR_STYLE_NONE:
            default:
                break;
        }
        if (nbBar != null)
            rootLayout.addView(nbBar.getRootView(), 0);
    }


    private void initStatuPage() {
        // Appended last, below the content frame.
        statusControl = new StatusControl(this); // 默认状态页
        rootLayout.addView(statusControl.getRootView());
    }

    @Override
    public AppletCapSuleCtl getCapSuleCtl() {
        return capSuleCtl;
    }
}
