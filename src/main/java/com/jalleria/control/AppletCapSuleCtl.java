/*
 * Wires the "more" and "close" buttons of a capsule view, found inside a root view the caller
 * supplies, to a click callback the caller supplies. The constructor stores the root, context and
 * callback, then looks the views up once. onClick compares the clicked view by identity with the
 * holder's two buttons and calls the matching callback method.
 */
package com.jalleria.control;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belribex.h5_hybrid_plugin.R;

public class AppletCapSuleCtl implements IAppletNbControl, View.OnClickListener {
    public Context context;
    public View rootView;
    public CapsuleVHolder capsuleVHolder;
    public ICapsuleOnClick capsuleClickListener;


    /**
     * initView runs from here, so rootView must already contain the capsule ids when the
     * controller is built.
     */
    public AppletCapSuleCtl(View rootView, Context context, ICapsuleOnClick clickListener) {
        this.rootView = rootView;
        this.context = context;
        this.capsuleClickListener = clickListener;
        initView();
    }

    public void initView() {
        capsuleVHolder = new CapsuleVHolder();
        // The holder's fields require these layout types; a missing id fails when the listener is set.
        capsuleVHolder.moreBtn = rootView.findViewById(R.id.id_applet_more);
        capsuleVHolder.closeBtn = rootView.findViewById(R.id.id_applet_close);
        capsuleVHolder.capsuleLl = rootView.findViewById(R.id.id_applet_ll);
        capsuleVHolder.moreBtn.setOnClickListener(this);
        capsuleVHolder.closeBtn.setOnClickListener(this);
    }

    @Override
    public CapsuleVHolder getCapsuleHolder() {
        return capsuleVHolder;
    }

    @Override
    public void onClick(View view) {
        // With no callback, clicks do nothing, and views other than the two buttons are ignored.
        if (this.capsuleClickListener != null) {
            if (view == capsuleVHolder.moreBtn) {
                this.capsuleClickListener.onCapSuleMore();
            } else if (view == capsuleVHolder.closeBtn) {
                this.capsuleClickListener.onCapSuleClose();
            }
        }
    }
}
