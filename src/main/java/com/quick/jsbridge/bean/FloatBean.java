package com.quick.jsbridge.bean;

import com.quick.jsbridge.view.QuickFragment;

/**
 * A page kept for the float window: its bean and the fragment that shows it.
 */
public class FloatBean {
    private final QuickBean quickBean;
    private final QuickFragment quickFragment;

    public FloatBean(QuickBean quickBean, QuickFragment quickFragment) {
        this.quickBean = quickBean;
        this.quickFragment = quickFragment;
    }

    public QuickBean getQuickBean() {
        return quickBean;
    }

    public QuickFragment getQuickFragment() {
        return quickFragment;
    }
}
