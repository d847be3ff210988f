/*
 * Contract for a navigation bar that exposes its capsule views: the more and close buttons, their
 * container, and a callback for clicks on each.
 */
package com.jalleria.control;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public interface IAppletNbControl {
    static class CapsuleVHolder {
        public RelativeLayout moreBtn;
        public RelativeLayout closeBtn;
        public LinearLayout capsuleLl;

    }

    public CapsuleVHolder getCapsuleHolder();

    /**
     * 小程序胶囊点击事件
     */
    interface ICapsuleOnClick {
        void onCapSuleClose();

        void onCapSuleMore();
    }
}
