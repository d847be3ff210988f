// Stand-in for AgentWeb's BaseIndicatorView (com.just.agentweb, not served by Maven Central): the
// base of a page-loading indicator that AgentWeb shows while a page loads and hides when it is done.
package com.just.agentweb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseIndicatorView extends FrameLayout {
    public BaseIndicatorView(Context context) {
        super(context);
    }

    public BaseIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void show();

    public abstract void hide();

    /** The progress in percent; indicators that draw no progress ignore it. */
    public void setProgress(int newProgress) {
    }

    /** How the indicator is laid out over the WebView in AgentWeb's parent. */
    public abstract FrameLayout.LayoutParams offerLayoutParams();
}
