package com.quick.jsbridge.view.webview;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.baseapp.baseactivity.FrmBaseActivity;
import com.quick.core.ui.app.AndroidBug5497Workaround;
import com.quick.core.ui.app.INbControl;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.utils.WindowUtls;
import com.quick.jsbridge.view.IQuickFragment;

/**
 * Base of the H5 containers: reads the "bean" extra and shows its page in the fragment that
 * addFragment puts in R.id.frgContent of quick_activity.
 */
public abstract class IWebLoader extends FrmBaseActivity {
    protected QuickBean bean;
    protected IQuickFragment fragment;
    protected LinearLayout parentll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initQuickBean(savedInstanceState);
        WindowUtls.setTop(this);
        pageControl.getNbBar().hide();
        setLayout(R.layout.quick_activity);
        parentll = findViewById(R.id.parent_ll);
        addFragment(R.id.frgContent);
        AndroidBug5497Workaround.assistActivity(this);
    }

    public void initQuickBean(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("bean")) {
            bean = (QuickBean) savedInstanceState.getSerializable("bean");
        } else {
            bean = (QuickBean) getIntent().getSerializableExtra("bean");
        }
    }

    protected abstract void addFragment(int frgContent);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("bean", bean);
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof INbControl.INbOnClick) {
            ((INbControl.INbOnClick) fragment).onNbBack();
        } else {
            super.onBackPressed();
        }
    }
}
