package com.quick.core.baseapp.baseactivity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalleria.control.AppletPageControl;
import com.quick.core.ui.app.INbControl;
import com.quick.core.ui.app.IPageControl;

/**
 * Base activity of the framework's pages: the page control builds the nav bar, the content frame
 * (R.id.baseContent) and the status page. The applet capsule belongs to the pages' fragments, so
 * the activity's own is hidden.
 */
public class FrmBaseActivity extends AppCompatActivity implements INbControl.INbOnClick {
    protected IPageControl pageControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageControl = new AppletPageControl(this, this, null);
        pageControl.initBaseView(getLayoutInflater(), null);
        pageControl.getCapSuleCtl().getCapsuleHolder().capsuleLl.setVisibility(View.GONE);
    }

    public IPageControl getPageControl() {
        return pageControl;
    }

    public void setLayout(int layout) {
        pageControl.setLayout(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageControl.onResume();
    }

    @Override
    protected void onDestroy() {
        pageControl.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onNbBack() {
        finish();
    }

    @Override
    public void onNbLeft(View v) {
    }

    @Override
    public void onNbRight(View v, int index) {
    }

    @Override
    public void onNbTitle(View v) {
    }

    @Override
    public void onNbSearch(String keyWord) {
    }
}
