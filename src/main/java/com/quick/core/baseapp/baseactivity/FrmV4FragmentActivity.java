package com.quick.core.baseapp.baseactivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.belribex.h5_hybrid_plugin.R;

/**
 * Hosts the androidx fragment named by the "fragment" extra, with the "data" bundle as arguments.
 */
public class FrmV4FragmentActivity extends FrmBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageControl.getNbBar().hide();
        String className = getIntent().getStringExtra("fragment");
        Bundle bundle = getIntent().getBundleExtra("data");
        if (TextUtils.isEmpty(className)) {
            Log.e("FrmV4FragmentActivity", "fragment未找到");
            return;
        }
        try {
            Fragment fragment = (Fragment) Class.forName(className).newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.baseContent, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
