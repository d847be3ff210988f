// Stand-in for EasyFloat (float window over WindowManager): binds the float's inflated view.
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
