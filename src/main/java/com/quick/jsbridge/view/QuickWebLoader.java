/*
 * An IWebLoader activity that hosts QuickFragment web pages and keeps FloatWindowManager's shared
 * state in step: the current fragment, the current QuickBean, and inH5Container, which is set on
 * resume and cleared on finish. onNewIntent reuses this activity. If the app id already has a
 * cached float entry, that entry's fragment is updated and shown, every other cached fragment in
 * this manager is hidden, and fragments without a cached entry are dropped first. Otherwise a
 * fresh layout and fragment are built. finish() uses the cache to decide whether to return to the
 * main activity, drop the current entry, or close the float and really finish.
 */
package com.quick.jsbridge.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.app.AndroidBug5497Workaround;
import com.quick.jsbridge.bean.FloatBean;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.manager.FloatWindowManager;
import com.quick.jsbridge.utils.WindowUtls;
import com.quick.jsbridge.view.webview.IWebLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuickWebLoader extends IWebLoader {

    private static final String TAG = QuickWebLoader.class.getSimpleName();

    /**
     * 1、重写fragment创建方法
     * 2、FloatWindowManager mCurFragment赋值
     */
    @Override
    protected void addFragment(int frgContent) {
        // Records the new fragment as the manager's current one before adding it;
        // commitAllowingStateLoss avoids an exception if the state was already saved.
        fragment = QuickFragment.newInstance(bean);
        FloatWindowManager.shared().mCurFragment = (QuickFragment) fragment;
        getSupportFragmentManager().beginTransaction().add(frgContent, (QuickFragment) fragment).
                commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is truly finishing, not merely paused; blanking the page and
        // swapping in an empty view stops its content from outliving the activity.
        if (isFinishing()) {// 只有当Activity finish的时候去销毁webview
            fragment.getQuickWebView().loadUrl("about:blank");
            FrameLayout emptyView = new FrameLayout(this);
            setContentView(emptyView);
        }
    }

    /**
     * 横屏时隐藏浮窗
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape hides the float; nothing here shows it again on return to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FloatWindowManager.shared().onFloatHide();
        }
    }

    @Override
    public void initQuickBean(Bundle savedInstanceState) {
        super.initQuickBean(savedInstanceState);
        // Runs after super, because super fills `bean`.
        FloatWindowManager.shared().mCurrentQuickBean = bean;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView timers are process-wide, so this resumes them for every WebView.
        if (fragment.getQuickWebView() != null) {
            fragment.getQuickWebView().resumeTimers();
        }
        // FloatDetailActivity reads this flag to decide whether minimizing is offered.
        FloatWindowManager.shared().inH5Container = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new bean.
        super.setIntent(intent);
        // The "bean" extra must be present; getAppId is called on it with no null check.
        QuickBean quickBean = (QuickBean) intent.getSerializableExtra("bean");
        // step1:查找是否已经存在
        FloatBean currentMatchBean = FloatWindowManager.shared().searchForFloatBean(quickBean.getAppId());
        if (currentMatchBean != null) {
            QuickFragment quickFragment = currentMatchBean.getQuickFragment();

            quickFragment.setQuickBean(quickBean);

            FragmentManager fragmentManager = getSupportFragmentManager();
            // Must run before the show/hide transaction so stale fragments are queued for removal
            // first.
            initFragmentManagerList(fragmentManager);//清理不在浮窗缓存中的fragment

            FloatWindowManager.shared().mCurFragment = quickFragment;

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A single transaction shows the fragment whose app id matches and hides every other
            // cached one; fragments owned by another manager are only logged.
            for (FloatBean temp : FloatWindowManager.cachedBeans) {
                if (temp.getQuickBean().getAppId().equals(quickBean.getAppId())) {
                    // 判断是否在同一个管理器中
                    if (temp.getQuickFragment().getFragmentManager() == fragmentManager) {
                        fragmentTransaction.show(temp.getQuickFragment());
                    } else {
                        Log.d(TAG, "fragmentManager不匹配，出错了");
                    }
                } else {
                    if (temp.getQuickFragment().getFragmentManager() == fragmentManager) {
                        fragmentTransaction.hide(temp.getQuickFragment());
                    } else {
                        Log.d(TAG, "fragmentManager不匹配，出错了");
                    }
                }
            }
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            //第一次加载 as 普通activity
            WindowUtls.setTop(this);
            // 第一次加载url
            pageControl.getNbBar().hide();
            // First load of this app id: the layout is rebuilt and a new fragment created for it.
            setLayout(R.layout.quick_activity);
            parentll = findViewById(R.id.parent_ll);
            fragment = QuickFragment.newInstance(quickBean);

            FloatWindowManager.shared().mCurFragment = (QuickFragment) fragment;
            // The fragment is added, synchronously, only when the manager already holds at least
            // one fragment.
            if (getSupportFragmentManager().getFragments().size() > 0) {
                getSupportFragmentManager().beginTransaction().add(R.id.frgContent,
                        (QuickFragment) fragment).commitNowAllowingStateLoss();
            }
            AndroidBug5497Workaround.assistActivity(this);
        }
        // Set in both branches, so FloatDetailActivity and finish() see the page just opened.
        FloatWindowManager.shared().mCurrentQuickBean = quickBean;
    }

    /**
     * Example: the manager holds fragments for apps A, B and C, and the cache holds A and C, so B
     * is stale; every managed fragment whose pageUrl equals B's is removed. Each managed fragment
     * is cast to QuickFragment.
     */
    private void initFragmentManagerList(FragmentManager fragmentManager) {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        List<QuickFragment> staleFragments = new CopyOnWriteArrayList<>();
        for (Fragment f : fragmentList) {
            staleFragments.add((QuickFragment) f);
        }
        // CopyOnWriteArrayList iterates a snapshot, so removing during the loop is allowed.
        for (QuickFragment fragment : staleFragments) {
            for (FloatBean bean : FloatWindowManager.cachedBeans) {
                if (bean.getQuickBean().getAppId().equals(fragment.getQuickBean().getAppId())) {
                    staleFragments.remove(fragment);
                }
            }
        }
        // Any exception is printed, and the remaining removals are skipped.
        try {
            for (Fragment f : fragmentList) {
                QuickFragment fragment = (QuickFragment) f;
                for (QuickFragment quickFragment : staleFragments) {
                    if (quickFragment.getQuickBean().pageUrl.equals(fragment.getQuickBean().pageUrl)) {
                        fragmentManager.beginTransaction().remove(fragment).commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Cleared first, so anything that runs during the rest of finish sees the activity as no
        // longer in the container.
        FloatWindowManager.shared().inH5Container = false;
        // Leaving in landscape forces the orientation back to portrait.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Activity mainActivity = FloatWindowManager.shared().getMainActivity();
        if (mainActivity != null && !mainActivity.isFinishing()) {
            if (FloatWindowManager.cachedBeans.size() > 0) {
                // Example: if the cache holds the current app and one other, this returns to main
                // and drops the current entry without finishing. If it holds only the current app,
                // the entry is dropped, the float closed and the activity finished. If it holds
                // only another app, this returns to main and keeps that entry. If the cache is
                // empty, the float is closed and the activity finished.
                QuickBean currentBean = FloatWindowManager.shared().mCurrentQuickBean;
                if (FloatWindowManager.cachedBeans.size() > 1) {
                    // 1、finish当前页面还有其他详情页面
                    FloatWindowManager.shared().jumpToMain(this);
                    removeAndManager(currentBean.getAppId());//删除详情
                } else {
                    // 2、finish当前页面没有其他详情页面
                    FloatBean oneLeft = FloatWindowManager.cachedBeans.get(0);
                    String remainAppId = oneLeft.getQuickBean().getAppId();
                    if (remainAppId.equals(currentBean.getAppId())) {// 如果是当前页详情
                        removeAndManager(remainAppId);
                        FloatWindowManager.shared().onFloatClose();// 关闭浮窗容器
                        super.finish();
                    } else {
                        FloatWindowManager.shared().jumpToMain(this);// 跳Main
                    }
                }
            } else {
                FloatWindowManager.shared().onFloatClose();
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    /**
     * Detaches the app's fragment from this activity's manager and drops its float entry; an app
     * id with no entry changes nothing.
     */
    private void removeAndManager(String appId) {
        FloatBean toRemove = FloatWindowManager.shared().searchForFloatBean(appId);
        if (toRemove != null) {//移除
            FloatWindowManager.shared().removeFromFraManager(toRemove.getQuickFragment(),
                    getSupportFragmentManager());
            FloatWindowManager.shared().removeFromFloat(appId);
        }
    }
}
