package com.quick.core.ui.app;

import android.view.View;

/**
 * The status page shown over a page's content when it fails to load.
 */
public interface IErrorControl {
    View getRootView();

    void showStatus(String tip);

    void hideStatus();

    void setClickButton(String text, View.OnClickListener listener);
}
