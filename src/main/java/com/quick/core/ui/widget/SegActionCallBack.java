package com.quick.core.ui.widget;

/**
 * A segmented title's selection.
 */
public interface SegActionCallBack {
    void segAction(int pos);
}
