/*
 * Pairs a QuickBean with an AppletFragment through mutable fields; both stay null after the
 * no-argument constructor.
 */
package com.jalleria.entity;

import com.jalleria.fragment.AppletFragment;
import com.quick.jsbridge.bean.QuickBean;

public class AppletCacheBean {
	private QuickBean quickBean;
	private AppletFragment appletFragment;
    public AppletCacheBean() {
    }

	public AppletCacheBean(QuickBean quickBean, AppletFragment appletFragment) {
		this.quickBean = quickBean;
		this.appletFragment = appletFragment;
	}

	public QuickBean getQuickBean() {
		return quickBean;
	}

	public void setQuickBean(QuickBean quickBean) {
		this.quickBean = quickBean;
	}

	public AppletFragment getAppletFragment() {
		return appletFragment;
	}

	public void setAppletFragment(AppletFragment appletFragment) {
		this.appletFragment = appletFragment;
	}
}
