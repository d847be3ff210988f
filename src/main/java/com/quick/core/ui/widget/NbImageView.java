/*
 * An AppCompatImageView subclass with the code and XML constructors, used as the nav bar's back
 * button in INbControl.ViewHolder.
 */
package com.quick.core.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button of the navigation bar.
 */
public class NbImageView extends AppCompatImageView {
    public NbImageView(Context context) {
        super(context);
    }

    public NbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
