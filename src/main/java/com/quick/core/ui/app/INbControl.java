/*
 * Declares the navigation bar's contract: its root and a view holder, show and hide toggles for
 * the bar, the back button and the line, and a custom or clickable title. It also covers theming
 * and image setters, plus a nested callback interface that the page host implements to receive the
 * bar's clicks.
 */
package com.quick.core.ui.app;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quick.core.ui.widget.NbImageView;

/**
 * A page's navigation bar.
 */
public interface INbControl {
    class ViewHolder {
        public View nbRoot;
        public LinearLayout line;
        /**
         * The back button is an NbImageView, so setNbBackImage and setColorFilter act on that
         * widget.
         */
        public NbImageView nbBack;
        public TextView nbTitle;
        public View titleParent;
        public FrameLayout nbCustomTitleLayout;
        public ImageView ivTitleArrow;
    }

    /**
     * Clicks on the bar's parts.
     */
    interface INbOnClick {
        void onNbBack();

        void onNbLeft(View v);

        void onNbRight(View v, int index);

        void onNbTitle(View v);

        void onNbSearch(String keyWord);
    }

    View getRootView();

    void hide();

    void show();

    void hideNbBack();

    void showNbBack();

    void hideLine();

    void addNbCustomTitleView(View pView);

    void setTitleClickable(boolean isClickable, int drawRableId);

    ViewHolder getViewHolder();

    void setTheme(ThemeBean themeBean);

    void setNbBackImage(Object pImageRes);

    void setNbBackground(Object pImageRes);

    void setColorFilter(Object pImageRes);

    void setNbTitle(String pTip);

    void setNbTitle(String pTip, String pUrl);

    String getCondition();
}
