/*
 * Activity that hosts applet pages as AppletFragments and keeps cached applets alive as hidden
 * fragments in one FragmentManager. A relaunch through onNewIntent either shows the target's
 * cached fragment and hides the others, or builds a new fragment for the bean. Every path records
 * the current bean and fragment in AppletManager. On finish, the cache is reduced to the current
 * applet and the main activity is brought back.
 */
package com.jalleria.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalleria.entity.AppletCacheBean;
import com.jalleria.fragment.AppletFragment;
import com.jalleria.manager.AppletManager;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.AndroidBug5497Workaround;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.utils.WindowUtls;
import com.quick.jsbridge.view.webview.IWebLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppletsLoader extends IWebLoader {

    private static final String TAG = AppletsLoader.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate.
        overridePendingTransition(R.anim.applet_open, 0);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initQuickBean(Bundle savedInstanceState) {
        super.initQuickBean(savedInstanceState);
        // Runs after super, which fills bean from the intent.
        AppletManager.shared().mCurrentQuickBean = bean;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        overridePendingTransition(R.anim.applet_open, 0);
        super.onNewIntent(intent);

        // Stored so later getIntent calls return this launch rather than the first one.
        setIntent(intent);
        QuickBean bean = (QuickBean) intent.getSerializableExtra("bean");

        // With no bean, nothing changes: the currently shown applet and AppletManager's current
        // pair stay as they were.
        if (bean == null) {
            Log.d(TAG, "小程序信息缺失，打不开");

            return;
        }

        AppletCacheBean appletCacheBean = AppletManager.shared().searchForCacheBean(bean.getAppId());

        if (appletCacheBean != null) {
            AppletFragment fg = appletCacheBean.getAppletFragment();
            // The cached fragment gets the new bean, so the new intent's data replaces the data it
            // was cached with.
            fg.setQuickBean(bean);
            FragmentManager fm = getSupportFragmentManager();

            // Runs before the show/hide transaction, which then only touches fragments that are
            // still cached. Each removal is committed in its own asynchronous transaction.
            initFragmentManagerList(fm);//从fragmentManager中移除不在缓存中的小程序fragment

            AppletManager.shared().mCurFragment = fg;

            FragmentTransaction transaction = fm.beginTransaction();

            // Each cache entry is shown if its appId matches the target and hidden otherwise, but
            // only when its fragment belongs to this activity's manager. Fragments from another
            // manager are only logged.
            for (AppletCacheBean cacheBean : AppletManager.cacheApplets) {
                if (!cacheBean.getQuickBean().getAppId().equals(bean.getAppId())) {             //隐藏其他正在运行及缓存的小程序
                    if (cacheBean.getAppletFragment().getFragmentManager() == fm) {
                        transaction.hide(cacheBean.getAppletFragment());
                    } else {
                        Log.d(TAG, "fragmentManager不匹配，出错了");
                    }
                } else {//显示目标小程序
                    if (cacheBean.getAppletFragment().getFragmentManager() == fm) {
                        transaction.show(cacheBean.getAppletFragment());
                    } else {
                        Log.d(TAG, "fragmentManager不匹配，出错了");
                    }
                }
            }

            // Commits even if the activity state is already saved. The change may then be lost on
            // restore.
            transaction.commitAllowingStateLoss();
        } else {
            // Uncached applet: the window and layout are set up again, and a new fragment is
            // created for the bean.
            WindowUtls.setTop(this);
            pageControl.getNbBar().hide();
            setLayout(R.layout.quick_activity);
            parentll = findViewById(R.id.parent_ll);
            fragment = AppletFragment.newInstance(bean);
            AppletManager.shared().mCurFragment = (AppletFragment) fragment;
            // The new fragment is added here, synchronously, only when the manager already holds
            // at least one fragment.
            if (getSupportFragmentManager().getFragments().size() > 0) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.frgContent, (AppletFragment) fragment)
                        .commitNowAllowingStateLoss();
            }

            AndroidBug5497Workaround.assistActivity(this);
        }

        // Updated on both the cached and the new path.
        AppletManager.shared().mCurrentQuickBean = bean;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Removes from the manager every AppletFragment whose appId matches no cache entry. Example:
     * the manager holds A, B and D, and the cache holds B, C and D. The list starts as [A,B,D], B
     * and D are dropped, and A is removed. Cache entries with a null appId are skipped.
     */
    private void initFragmentManagerList(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        CopyOnWriteArrayList<AppletFragment> fragmentList = new CopyOnWriteArrayList<>();
        for (Fragment fg : fragments) {
            if (fg instanceof AppletFragment) {
                fragmentList.add((AppletFragment) fg);
            }
        }

        for (AppletFragment fg : fragmentList) {
            for (AppletCacheBean bean : AppletManager.cacheApplets) {
                if (bean.getQuickBean().getAppId() != null) {
                    if (bean.getQuickBean().getAppId().equals(fg.getQuickBean().getAppId())) {
                        fragmentList.remove(fg);
                    }
                }
            }
        }

        try {
            for (Fragment fg : fragments) {
                if (fg instanceof AppletFragment) {
                    AppletFragment appletFragment = (AppletFragment) fg;
                    for (AppletFragment uncachedFragment : fragmentList) {
                        if (uncachedFragment.getQuickBean().getAppId().equals(appletFragment.getQuickBean().getAppId())) {
                            fragmentManager.beginTransaction().remove(appletFragment).commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Records the new fragment as the current one before the asynchronous add.
     */
    @Override
    protected void addFragment(int container) {
        fragment = AppletFragment.newInstance(bean);

        AppletManager.shared().mCurFragment = (AppletFragment) fragment;

        getSupportFragmentManager().beginTransaction().add(container, (Fragment) fragment).commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        // clearCache empties the cache first, so saveAppletCache then leaves only the current
        // applet in it and brings the main activity forward.
        super.finish();

        AppletManager.shared().clearCache();

        AppletManager.shared().saveAppletCache(this);

        overridePendingTransition(0, R.anim.applet_close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only on a real finish: the fragment's web view is pointed at a blank page and the
        // content view is replaced with an empty layout.
        if (isFinishing()) {
            fragment.getQuickWebView().loadUrl("about:blank");
            setContentView(new FrameLayout(this));
        }
    }
}
