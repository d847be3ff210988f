package com.ralvalix.appupdateplugin.app.dialog;

import android.view.View;

/**
 * AppDialog的配置: 布局, 各文字, 要隐藏的控件及确定按钮的点击事件; setter可链式调用
 */
public class AppDialogConfig {

    private int layoutId;
    private String title;
    private String mainTitle;
    private String content;
    private String ok;
    private boolean hideCancel;
    private boolean hideOK;
    private boolean hideProgressBar;
    private View.OnClickListener onClickOk;

    public int getLayoutId() {
        return layoutId;
    }

    public AppDialogConfig setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AppDialogConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public AppDialogConfig setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
        return this;
    }

    public String getContent() {
        return content;
    }

    public AppDialogConfig setContent(String content) {
        this.content = content;
        return this;
    }

    public String getOk() {
        return ok;
    }

    public AppDialogConfig setOk(String ok) {
        this.ok = ok;
        return this;
    }

    public boolean isHideCancel() {
        return hideCancel;
    }

    public AppDialogConfig setHideCancel(boolean hideCancel) {
        this.hideCancel = hideCancel;
        return this;
    }

    public boolean isHideOK() {
        return hideOK;
    }

    public AppDialogConfig setHideOK(boolean hideOK) {
        this.hideOK = hideOK;
        return this;
    }

    public boolean isHideProgressBar() {
        return hideProgressBar;
    }

    public AppDialogConfig setHideProgressBar(boolean hideProgressBar) {
        this.hideProgressBar = hideProgressBar;
        return this;
    }

    public View.OnClickListener getOnClickOk() {
        return onClickOk;
    }

    public AppDialogConfig setOnClickOk(View.OnClickListener onClickOk) {
        this.onClickOk = onClickOk;
        return this;
    }
}
