/*
 * Keeps one shared record of the applet being shown and a small cache of up to three applets, each
 * pairing a QuickBean with its AppletFragment in a static copy-on-write list. AppletsLoader sets
 * mCurrentQuickBean and mCurFragment as applets open. saveAppletCache stores that pair and then
 * brings the main activity forward. appletLaunch starts AppletsLoader with the bean. Both use the
 * first activity in HActivityManager's list as the main activity.
 */
package com.jalleria.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.jalleria.entity.AppletCacheBean;
import com.jalleria.fragment.AppletFragment;
import com.jalleria.view.AppletsLoader;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.application.HActivityManager;
import com.quick.jsbridge.bean.QuickBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppletManager {

    /**
     * Cache capacity. Once the list holds this many applets, adding a new applet first evicts the
     * oldest entry.
     */
    private static final int APPLET_CACHE_MAX_SIZE = 3;

    private static AppletManager instance = null; // 单例

    /**
     * The copy-on-write list lets the loops in this class and in AppletsLoader remove entries
     * while iterating, because each iterator walks a snapshot.
     */
    public static List<AppletCacheBean> cacheApplets = new CopyOnWriteArrayList<AppletCacheBean>();      //缓存

    public QuickBean mCurrentQuickBean;

    public AppletFragment mCurFragment;

    private AppletManager() {
    }

    public static synchronized AppletManager shared() {
        if (instance == null)
            instance = new AppletManager();
        return instance;
    }


    public void addToAppletCache(AppletCacheBean appletCacheBean) {
        // Eviction at index 0 happens only for a new appId. Example: cache [A,B,C] plus D gives
        // size 3 > 2, so A is dropped and the result is [B,C,D]. Adding B again changes nothing
        // and does not move B to the end.
        AppletCacheBean existBean = searchForCacheBean(appletCacheBean.getQuickBean().getAppId());
        if (cacheApplets.size() > APPLET_CACHE_MAX_SIZE - 1 && existBean == null) {
            cacheApplets.remove(0);
        }
        if (existBean == null)
            cacheApplets.add(appletCacheBean);
    }

    /**
     * A linear scan that compares against the entry's appId field. A null or empty appid never
     * matches and returns null.
     */
    public AppletCacheBean searchForCacheBean(String appid) {

        for (int i = 0; i < cacheApplets.size(); i++) {
            AppletCacheBean cacheBean = cacheApplets.get(i);
            if (!TextUtils.isEmpty(appid)) {
                if (appid.equals(cacheBean.getQuickBean().appId)) {
                    return cacheBean;
                }
            }

        }

        return null;
    }

    /**
     * Removes every entry with a matching appId, not only the first. Any exception raised during
     * the scan is printed and swallowed.
     */
    public void removeFromCache(String appId) {
        if (cacheApplets.size() > 0 && !TextUtils.isEmpty(appId)) {
            try {
                for (AppletCacheBean cacheBean : cacheApplets) {
                    if (cacheBean.getQuickBean().getAppId().equals(appId)) {
                        cacheApplets.remove(cacheBean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void clearCache() {
        if (cacheApplets.size() > 0) {
            try {
                for (AppletCacheBean cacheBean : cacheApplets) {
                    cacheApplets.remove(cacheBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uses the class of the first tracked activity. With REORDER_TO_FRONT, an existing instance of
     * that activity is moved to the top rather than recreated.
     */
    public void jumpToMain(Activity activity) {
        Intent intent = new Intent(activity, getMainActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, R.anim.applet_close);
    }

    /**
     * The extras "bean" and "prepared" are read by AppletsLoader. Because of REORDER_TO_FRONT, an
     * AppletsLoader already in the task receives them through onNewIntent.
     */
    public void appletLaunch(QuickBean bean, boolean isPrepared) {
        Activity activity = getMainActivity();
        Intent intent = new Intent(getMainActivity(), AppletsLoader.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("bean", bean);
        intent.putExtra("prepared", isPrepared);
        activity.startActivity(intent);
    }

    /**
     * Returns null when no activity is tracked.
     */
    private Activity getMainActivity() {
        Activity activity = null;
        if (HActivityManager.activityList != null && HActivityManager.activityList.size() > 0) {
            activity = HActivityManager.activityList.get(0);
        }
        return activity;
    }

    public void saveAppletCache(Activity activity) {
        // The current pair is cached before navigating away, so it can be reopened from the cache
        // later.
        addToAppletCache(new AppletCacheBean(mCurrentQuickBean, mCurFragment));
        jumpToMain(activity);
    }
}
