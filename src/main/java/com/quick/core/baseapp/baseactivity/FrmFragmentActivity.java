/*
 * Hosts one fragment picked at run time. go stores the fragment's class name under the "fragment"
 * extra and an optional Bundle under "data", then starts this activity. onCreate hides the
 * navigation bar, builds the class by reflection, gives it the bundle as arguments and adds it to
 * the baseContent container.
 */
package com.quick.core.baseapp.baseactivity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.belribex.h5_hybrid_plugin.R;

/**
 * 单个Fragment的App
 */

public class FrmFragmentActivity extends FrmBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageControl.getNbBar().hide();
        String className = "";
        try {
            className = getIntent().getStringExtra("fragment");
            Bundle bundle = getIntent().getBundleExtra("data");
            if (!TextUtils.isEmpty(className)) {
                // The class needs a public no-argument constructor and must extend
                // android.app.Fragment; a failed cast throws ClassCastException, which none of the
                // catch blocks below handle.
                Fragment fragment = (Fragment) Class.forName(className).newInstance();
                if (bundle != null) {
                    fragment.setArguments(bundle);
                }
                getFragmentManager().beginTransaction().add(R.id.baseContent, fragment).commit();
            } else {
                // Reached when the extra is missing or empty; the activity then stays open with an
                // empty content area.
                Log.e("FrmFragmentActivity", className + "未找到");
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void go(Context context, Class clazz) {
        go(context, clazz, null);
    }

    /**
     * The bundle may be null, in which case onCreate leaves the fragment's arguments unset.
     */
    public static void go(Context context, Class clazz, Bundle bundle) {
        Intent intent = new Intent(context, FrmFragmentActivity.class);
        intent.putExtra("fragment", clazz.getName());
        intent.putExtra("data", bundle);
        context.startActivity(intent);
    }
}
