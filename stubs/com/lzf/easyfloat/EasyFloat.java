// Stand-in for EasyFloat: one float window, a layout added to the WindowManager as an overlay at
// the given gravity and offset; it can be hidden, shown again and dismissed.
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

/**
 * One float is kept in static fields, unlike EasyFloat, which keeps floats by tag so that several
 * can be shown at once.
 */
public class EasyFloat {
    private static View floatView;
    private static WindowManager windowManager;
    private static OnFloatCallbacks callbacks;

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static boolean isShow() {
        return floatView != null && floatView.getVisibility() == View.VISIBLE;
    }

    /** Shows the float again after hide(). */
    public static void show() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
            if (callbacks != null) {
                callbacks.show(floatView);
            }
        }
    }

    public static void hide() {
        if (floatView != null) {
            floatView.setVisibility(View.GONE);
            if (callbacks != null) {
                callbacks.hide(floatView);
            }
        }
    }

    public static void dismiss() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
            if (callbacks != null) {
                callbacks.dismiss();
            }
        }
    }

    public static class Builder {
        private final Context context;
        private int gravity;
        private int offsetX;
        private int offsetY;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks floatCallbacks;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The pattern is ignored here, unlike EasyFloat, where it decides whether the float shows
         * over the current activity only, in the foreground, in the background or at all times.
         */
        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        /**
         * The pattern is ignored here, unlike EasyFloat, where it sets the edge a dragged float
         * settles at; this float cannot be dragged at all.
         */
        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.floatCallbacks = callbacks;
            return this;
        }

        /** Creates the float; a float already there is dismissed first. */
        public void show() {
            dismiss();
            View view = LayoutInflater.from(context).inflate(layoutId, null);
            if (invokeView != null) {
                invokeView.invoke(view);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = gravity;
            params.x = offsetX;
            params.y = offsetY;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try {
                wm.addView(view, params);
            } catch (RuntimeException e) {
                if (floatCallbacks != null) {
                    floatCallbacks.createdResult(false, e.getMessage(), null);
                }
                return;
            }
            floatView = view;
            windowManager = wm;
            callbacks = floatCallbacks;
            if (callbacks != null) {
                callbacks.createdResult(true, null, view);
            }
        }

    }
}
