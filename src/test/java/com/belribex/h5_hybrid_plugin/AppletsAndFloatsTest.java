/*
 * Exercises the applet container (AppletsLoader hosting AppletFragment) and the floating-window
 * cache through the h5_hybrid_plugin channel. H5Harness provides a started MainActivity and a Dart
 * side that records calls and answers only the methods set in answers. Applet tests launch one
 * fixed applet, demo, either prepared or awaiting download. They check what its web view loads,
 * what the capsule buttons and bottom sheet do, and how AppletManager.cacheApplets keeps a closed
 * applet. Float tests put pages into FloatWindowManager.cachedBeans and drive
 * FloatDetailActivity's list to relaunch or delete them. The harness clears cachedBeans and
 * openApplet clears cacheApplets, because these static caches outlive each test's activities.
 */
package com.belribex.h5_hybrid_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.app.MainActivity;
import com.jalleria.fragment.AppletFragment;
import com.jalleria.manager.AppletManager;
import com.jalleria.view.AppletsLoader;
import com.lzf.easyfloat.EasyFloat;
import com.quick.jsbridge.bean.FloatBean;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.manager.FloatWindowManager;
import com.quick.jsbridge.view.FloatDetailActivity;
import com.quick.jsbridge.view.IQuickFragment;
import com.quick.jsbridge.view.QuickWebLoader;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Applets (launchApplet, downloadNotify, capsule, bottom sheet, cache) and float windows. */
@RunWith(RobolectricTestRunner.class)
public class AppletsAndFloatsTest {

    /**
     * url is the page loaded on launch and address the one restart returns to. prepared false
     * makes the container ask Dart for a download first. inQuick 0 makes the quick-row click send
     * addToQuick true.
     */
    private static Map<String, Object> applet(boolean prepared) {
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "demo");
        args.put("url", "applet:///www/index.html");
        args.put("address", "applet:///www/home.html");
        args.put("icon", "");
        args.put("name", "Demo applet");
        args.put("description", "An applet");
        args.put("inQuick", 0);
        args.put("prepared", prepared);
        return args;
    }

    /**
     * Empties the static applet cache first, so an earlier test's cached fragment cannot be
     * reused. It then requires AppletsLoader to be the next started activity and returns its
     * controller after setup and an idle looper.
     */
    private static ActivityController<AppletsLoader> openApplet(H5Harness h5, boolean prepared) {
        AppletManager.cacheApplets.clear();
        h5.call("launchApplet", applet(prepared));
        return h5.startNext(AppletsLoader.class);
    }

    /**
     * Takes the app's next started intent from the queue, or null when there is none.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The last URL the page's web view loaded; null while nothing has been loaded yet.
     */
    private static String loaded(IQuickFragment page) {
        return shadowOf(page.getQuickWebView()).getLastLoadedUrl();
    }

    /** A prepared applet opens AppletsLoader on its page (applet:// read as file://). */
    @Test
    public void preparedAppletOpensItsPage() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = H5Harness.page(openApplet(h5, true).get());
        assertEquals("file:///www/index.html", loaded(page));
    }

    /** An applet not yet prepared asks Dart to download it, and loads once downloadNotify says so. */
    @Test
    public void appletLoadsAfterDownloadNotify() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = H5Harness.page(openApplet(h5, false).get());
        // The first Dart call is appletDownload carrying the appId, and the page has loaded
        // nothing yet.
        assertEquals("appletDownload", h5.dartCalls.get(0).method);
        assertEquals("demo", ((Map<?, ?>) h5.dartCalls.get(0).arguments).get("appId"));
        assertEquals(null, loaded(page));

        Map<String, Object> notify = new HashMap<>();
        // The appId is read back from the plug-in's static applet, so it matches whatever the
        // launch stored there.
        notify.put("appId", H5HybridPlugin.applet.getAppId());
        notify.put("result", true);
        h5.call("downloadNotify", notify);
        // The load after downloadNotify is posted, so the looper must run before the URL is
        // checked.
        H5Harness.idle();
        assertEquals("file:///www/index.html", loaded(page));
    }

    /** A download call Dart does not take toasts; the closed applet stops listening for downloads. */
    @Test
    public void failedDownloadToastsAndClosedAppletStopsListening() {
        // No answers are set, so Dart answers appletDownload with notImplemented, which produces
        // the toast asserted below.
        ActivityController<AppletsLoader> loader = openApplet(new H5Harness(), false);
        AppletFragment fragment = (AppletFragment) H5Harness.page(loader.get());
        assertEquals("小程序加载出问题了，请重试。。。", ShadowToast.getTextOfLatestToast());
        // Taking the loader through destroy ends the fragment too, after which it is no longer an
        // EventBus subscriber.
        loader.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(fragment));
    }

    /** hideNbBack hides the applet's back button. */
    @Test
    public void hideNbBackHidesTheBackButton() {
        IQuickFragment page = H5Harness.page(openApplet(new H5Harness(), true).get());
        page.getPageControl().getNbBar().hideNbBack();
        assertEquals(View.GONE, page.getPageControl().getNbBar().getViewHolder().nbBack.getVisibility());
    }

    /** More opens the sheet with the applet's name; restart goes home; the quick row flips through Dart. */
    @Test
    public void capsuleMoreShowsTheBottomSheet() {
        H5Harness h5 = new H5Harness();
        IQuickFragment page = H5Harness.page(openApplet(h5, true).get());
        page.getPageControl().getCapSuleCtl().getCapsuleHolder().moreBtn.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("Demo applet", ((TextView) sheet.findViewById(R.id.id_applet_name)).getText().toString());

        // Dart's refreshQuick answer of true is what lets the row flip to the remove label.
        h5.answers.put("refreshQuick", true);
        sheet.findViewById(R.id.id_applet_in_quick_ll).performClick();
        // The last Dart call carries the appId and addToQuick true, because the applet started
        // with inQuick 0.
        assertEquals(Map.of("appId", "demo", "addToQuick", true), h5.dartCalls.get(h5.dartCalls.size() - 1).arguments);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.applet_inquick_remove),
                ((TextView) sheet.findViewById(R.id.id_applet_in_quick_tv)).getText().toString());

        sheet.findViewById(R.id.id_applet_restart).performClick();
        assertEquals("file:///www/home.html", loaded(page));
    }

    /** Close keeps the applet in the cache and goes home; launching it again reuses its fragment. */
    @Test
    public void closeCachesTheAppletForTheNextLaunch() {
        H5Harness h5 = new H5Harness();
        ActivityController<AppletsLoader> loader = openApplet(h5, true);
        AppletFragment fragment = (AppletFragment) H5Harness.page(loader.get());
        // Close leaves exactly one cached applet and starts MainActivity.
        fragment.getPageControl().getCapSuleCtl().getCapsuleHolder().closeBtn.performClick();
        assertEquals(1, AppletManager.cacheApplets.size());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        h5.call("launchApplet", applet(true));
        Intent again = next();
        assertEquals(AppletsLoader.class.getName(), again.getComponent().getClassName());
        // The second launch is delivered to the existing loader as a new intent; it reuses the
        // cached fragment, and the cache still holds one entry, not two.
        loader.newIntent(again);
        H5Harness.idle();
        assertSame(fragment, AppletManager.shared().mCurFragment);
        assertEquals(1, AppletManager.cacheApplets.size());
    }

    /** Minimising an H5 page shows the float; its list shows the other pages, relaunches and deletes one. */
    @Test
    public void minimisedPagesLiveInTheFloat() {
        H5Harness h5 = new H5Harness();
        Map<String, Object> args = new HashMap<>(Map.of("url", "https://a.test/", "appId", "app1", "isChina", true, "name", "Page one"));
        h5.call("launchWebView", args);
        ActivityController<QuickWebLoader> container = h5.startNext(QuickWebLoader.class);
        // The web container's more button opens FloatDetailActivity. Minimise there shows the
        // float, caches one page and returns to MainActivity.
        H5Harness.page(container.get()).getPageControl().getCapSuleCtl().getCapsuleHolder().moreBtn.performClick();
        FloatDetailActivity detail = h5.startNext(FloatDetailActivity.class).get();
        detail.findViewById(R.id.minimize_window_layout).performClick();
        assertTrue(EasyFloat.isShow());
        assertEquals(1, FloatWindowManager.cachedBeans.size());
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());

        // A second page comes through the float manager into the same container.
        args.putAll(Map.of("url", "https://b.test/", "appId", "app2", "name", "Page two"));
        h5.call("launchWebView", args);
        // newIntent on the existing controller hands the launch to the same QuickWebLoader
        // instance, which is then resumed.
        container.newIntent(next()).resume();
        FloatWindowManager.shared().showFloatDetail();
        detail = h5.startNext(FloatDetailActivity.class).get();
        ListView list = detail.findViewById(R.id.float_detail_listView);
        // A ListView has no child rows until it is measured and laid out; 600 by 600 is room
        // enough for them.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        // One row, Page one; the page now showing in the container is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Page one", ((TextView) list.getChildAt(0).findViewById(R.id.app_title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent relaunch = next();
        // A row click starts an intent whose bean extra is that page's QuickBean.
        assertEquals("app1", ((QuickBean) relaunch.getSerializableExtra("bean")).getAppId());

        list.getChildAt(0).findViewById(R.id.float_detail_delete).performClick();
        // Delete slides the row out first; 300 ms of simulated time lets that finish before the
        // bean is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(FloatWindowManager.cachedBeans.isEmpty());
    }

    /** Deletes tapped within the rows' slide-out each remove their own page, once. */
    @Test
    public void quickDeletesRemoveTheRowsTapped() {
        H5Harness h5 = new H5Harness();
        FloatWindowManager.shared().inH5Container = false;
        // Three cached pages, so the deletes below can target the first and last rows.
        FloatBean one = new FloatBean(new QuickBean("https://a.test/"), null);
        FloatBean two = new FloatBean(new QuickBean("https://b.test/"), null);
        FloatBean three = new FloatBean(new QuickBean("https://c.test/"), null);
        FloatWindowManager.cachedBeans.addAll(List.of(one, two, three));
        ListView list = Robolectric.buildActivity(FloatDetailActivity.class).setup().get().findViewById(R.id.float_detail_listView);
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);

        // The first row twice, then the last row, all before the first slide-out ends.
        list.getChildAt(0).findViewById(R.id.float_detail_delete).performClick();
        list.getChildAt(0).findViewById(R.id.float_detail_delete).performClick();
        list.getChildAt(2).findViewById(R.id.float_detail_delete).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Only two is left: the first row went once despite two taps, and row 2 removed three, not
        // whichever bean shifted into that position.
        assertEquals(List.of(two), FloatWindowManager.cachedBeans);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** floatEnable false and clearCache empty the float and applet caches. */
    @Test
    public void floatEnableAndClearCacheEmptyTheCaches() {
        H5Harness h5 = new H5Harness();
        FloatWindowManager.cachedBeans.add(new FloatBean(new QuickBean("https://a.test/"), null));
        // floatEnable false empties the cached pages and hides the float.
        h5.call("floatEnable", Map.of("enable", false));
        assertTrue(FloatWindowManager.cachedBeans.isEmpty());
        assertFalse(EasyFloat.isShow());

        FloatWindowManager.cachedBeans.add(new FloatBean(new QuickBean("https://a.test/"), null));
        AppletsLoader loader = openApplet(h5, true).get();
        // Saving puts the loader's applet in the cache, so the lookup by appId finds it before
        // clearCache.
        AppletManager.shared().saveAppletCache(loader);
        assertNotNull(AppletManager.shared().searchForCacheBean(H5HybridPlugin.applet.getAppId()));
        // clearCache empties both static caches, float pages and applets.
        h5.call("clearCache", null);
        assertTrue(FloatWindowManager.cachedBeans.isEmpty());
        assertTrue(AppletManager.cacheApplets.isEmpty());
    }
}
