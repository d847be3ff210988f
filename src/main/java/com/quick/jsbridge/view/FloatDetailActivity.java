/*
 * Shows the cached float entries from FloatWindowManager.cachedBeans in a window over other
 * content, so the user can reopen an entry, delete it, or minimize the current H5 page into the
 * float list. onCreate copies the shared cache, drops the entry for the page currently open in the
 * H5 container, and passes that copy and mHandler to FloatDetailAdapter. The adapter deletes from
 * both lists and posts the new cache size back, so handlerViewState can decide again which of the
 * minimize button, bottom tips and max-size tip are visible. Touches outside the list, item
 * clicks, minimizing and a PageCloseEvent all finish the activity.
 */
package com.quick.jsbridge.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.jsbridge.bean.FloatBean;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.eventbus.PageCloseEvent;
import com.quick.jsbridge.manager.FloatWindowManager;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatDetailActivity extends AppCompatActivity {

    /**
     * Inside the anonymous click listener, `this` is the listener, so this field gives it the
     * activity to minimize and finish.
     */
    private FloatDetailActivity mActivity;

    private ListView mListView;
    /**
     * The adapter gets this exact list instance and removes rows from it, so item positions in
     * itemClickListener index the same data the rows show.
     */
    private LinkedList<FloatBean> beansShouldShow;
    /**
     * Public so FloatDetailAdapter can tag its size-change messages with it.
     */
    public static final int MSG_WHAT_SIZE_CHANGE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // With NOT_TOUCH_MODAL, touches outside this window go to the windows behind it;
        // WATCH_OUTSIDE_TOUCH still reports them here as outside events, which onTouchEvent uses
        // to close the list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_float_detail);
        mListView = findViewById(R.id.float_detail_listView);
        // Must run after setContentView, because it looks up the layout's views by id.
        handlerViewState();
        // A copy, so dropping the current page's entry below leaves the shared cache unchanged.
        beansShouldShow = new LinkedList<>(FloatWindowManager.cachedBeans);
        if (FloatWindowManager.shared().inH5Container) {
            QuickBean quickBean = FloatWindowManager.shared().mCurrentQuickBean;
            if (quickBean != null) {
                // Iterates the shared cache but removes from the copy, so removing during the loop
                // does not disturb the iteration; every entry with the same app id is dropped.
                for (FloatBean temp : FloatWindowManager.cachedBeans) {
                    if (temp.getQuickBean().getAppId().equals(quickBean.getAppId())) {
                        beansShouldShow.remove(temp);
                    }
                }
            }
        }

        // The adapter shares beansShouldShow and reports deletions through mHandler.
        FloatDetailAdapter adapter = new FloatDetailAdapter(this, R.layout.dialog_float_item, beansShouldShow, mHandler);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(itemClickListener);

        findViewById(R.id.minimize_window_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowManager.shared().createAndMinimize(mActivity);
                mActivity.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    /**
     * Example: inside the H5 container with a full cache and no entry for the current app, the
     * minimize controls are hidden and the max-size tip is shown. If the current app is already
     * cached, minimizing stays available even with a full cache. Outside the container, minimizing
     * is always hidden, and the tip shows only when the cache is full.
     */
    private void handlerViewState() {
        LinearLayout minimizeWindow = findViewById(R.id.minimize_window_layout);
        LinearLayout bottom_tips_layout = findViewById(R.id.bottom_tips_layout);
        TextView float_max_size_tips = findViewById(R.id.float_max_size_tips);
        if (FloatWindowManager.shared().inH5Container) {
            // Assumes mCurrentQuickBean is set whenever inH5Container is true; QuickWebLoader sets
            // both.
            String appId = FloatWindowManager.shared().mCurrentQuickBean.getAppId();
            FloatBean cacheFloatBean = FloatWindowManager.shared().searchForFloatBean(appId);
            if (FloatWindowManager.cachedBeans.size() == FloatWindowManager.FLOAT_WINDOW_MAX_SIZE
                    && cacheFloatBean == null) {
                minimizeWindow.setVisibility(View.INVISIBLE);
                bottom_tips_layout.setVisibility(View.INVISIBLE);
                float_max_size_tips.setVisibility(View.VISIBLE);
            } else {
                float_max_size_tips.setVisibility(View.INVISIBLE);
                minimizeWindow.setVisibility(View.VISIBLE);
                bottom_tips_layout.setVisibility(View.VISIBLE);
            }

        } else {
            minimizeWindow.setVisibility(View.INVISIBLE);
            bottom_tips_layout.setVisibility(View.INVISIBLE);
            if (FloatWindowManager.cachedBeans.size() == FloatWindowManager.FLOAT_WINDOW_MAX_SIZE) {
                float_max_size_tips.setVisibility(View.VISIBLE);
            } else {
                float_max_size_tips.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 点击其他区域关闭浮窗列表
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No focused row is taken to mean the touch landed outside the list; the float is shown
        // again as the list closes.
        if (mListView.getFocusedChild() == null) {
            finish();
            FloatWindowManager.shared().onFloatShow();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        if (mListView != null) {
            mListView = null;
        }
        mHandler = null;
        // Pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * item点击事件
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow beansShouldShow, which already excludes the current page, not the
            // shared cache.
            FloatBean bean = beansShouldShow.get(position);
            FloatWindowManager.shared().internalLaunch(parent.getContext(), bean);
            finish();
        }
    };

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The adapter puts the cache size, an Integer, in obj; it is unboxed here.
            int size = (int) msg.obj;
            if (msg.what == MSG_WHAT_SIZE_CHANGE) {
                // Example: a delete that leaves 2 cached entries inside the container refreshes
                // the controls, while one that leaves 3 does not; outside the container every size
                // refreshes them.
                if (size == 2 || !FloatWindowManager.shared().inH5Container) {
                    handlerViewState();
                }
            }
        }
    };


    /**
     * MAIN delivery keeps finish on the UI thread; the isFinishing check avoids a second finish
     * call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageCloseEvent(PageCloseEvent event) {
        if (!this.isFinishing()) {
            this.finish();
        }
    }

}
