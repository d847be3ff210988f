/*
 * Inflates the frm_status layout once for each page control and exposes its root for the page to
 * place. showStatus sets the tip and shows the root, and hideStatus hides it again.
 */
package com.quick.core.baseapp.baseactivity.control;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.IErrorControl;
import com.quick.core.ui.app.IPageControl;

/**
 * The default status page: a tip and a button, hidden until a page fails.
 */
public class StatusControl implements IErrorControl {
    private final View rootView;
    private final TextView tipTv;
    private final Button button;

    public StatusControl(IPageControl pageControl) {
        // It is inflated with a null parent, so the XML root's layout params are not applied until
        // the page adds rootView to a container.
        rootView = LayoutInflater.from(pageControl.getContext()).inflate(R.layout.frm_status, null);
        tipTv = rootView.findViewById(R.id.status_tip);
        button = rootView.findViewById(R.id.status_button);
        rootView.setVisibility(View.GONE);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void showStatus(String tip) {
        tipTv.setText(tip);
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideStatus() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void setClickButton(String text, View.OnClickListener listener) {
        button.setText(text);
        // This replaces any earlier listener. The button has no visibility of its own here and
        // shows or hides only with rootView.
        button.setOnClickListener(listener);
    }
}
