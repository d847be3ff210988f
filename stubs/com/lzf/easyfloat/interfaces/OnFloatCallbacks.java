// Stand-in for EasyFloat (float window over WindowManager): the float's life and touches.
package com.lzf.easyfloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

public interface OnFloatCallbacks {
    void createdResult(boolean isCreated, String msg, View view);

    void dismiss();

    void drag(View view, MotionEvent event);

    void dragEnd(View view);

    void hide(View view);

    void show(View view);

    void touchEvent(View view, MotionEvent event);
}
