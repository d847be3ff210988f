/*
 * Keeps a singleton that tracks the current web page and a capped list of minimized pages, and
 * drives one EasyFloat corner button for them. createAndMinimize wraps mCurrentQuickBean and
 * mCurFragment in a FloatBean and adds it through addToFloatWindow. It creates the button if none
 * is showing, then returns to the first registered activity. Tapping the button opens
 * FloatDetailActivity with the current bean and hides the button. clearCache empties the list,
 * hides the button and posts a PageCloseEvent. The list is static and shared by every caller, and
 * the launch methods set inH5Container to record whether a web container or the main activity was
 * opened last.
 */
package com.quick.jsbridge.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.lzf.easyfloat.permission.PermissionUtils;
import com.lzf.easyfloat.utils.DisplayUtils;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.application.HActivityManager;
import com.quick.core.ui.widget.dialog.iosDialog.IOSDialog;
import com.quick.core.ui.widget.dialog.iosDialog.IOSDialogBuilder;
import com.quick.core.ui.widget.dialog.iosDialog.IOSDialogClickListener;
import com.quick.core.ui.widget.dialog.iosDialog.IOSDialogDismissListener;
import com.quick.jsbridge.bean.FloatBean;
import com.quick.jsbridge.bean.QuickBean;
import com.quick.jsbridge.eventbus.PageCloseEvent;
import com.quick.jsbridge.view.FloatDetailActivity;
import com.quick.jsbridge.view.QuickFragment;
import com.quick.jsbridge.view.QuickWebLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class FloatWindowManager {
    /**
     * Created lazily by shared(); the constructor is private, so shared() is the only way to get
     * it.
     */
    private static FloatWindowManager instance = null;
    /**
     * Page and bean of the web page now in front; createAndMinimize and showFloatDetail read them,
     * so they must be set before those calls.
     */
    public QuickFragment mCurFragment;
    public QuickBean mCurrentQuickBean;
    /**
     * True after internalLaunch or quickLaunch, false after jumpToMain.
     */
    public boolean inH5Container = false;
    /**
     * Static and shared by all callers; as a CopyOnWriteArrayList, removeFromFloat can remove
     * while iterating a snapshot without a ConcurrentModificationException.
     */
    public static List<FloatBean> cachedBeans = new CopyOnWriteArrayList<>();
    /**
     * Cap checked by addToFloatWindow; replacing an appId already in the list is still allowed
     * when the list is full.
     */
    public static final int FLOAT_WINDOW_MAX_SIZE = 3;
    public static final String TAG = FloatWindowManager.class.getSimpleName();
    public boolean permissionHasRequest = false;

    private FloatWindowManager() {
    }

    /**
     * synchronized, so two threads calling it first at the same time cannot create two instances.
     */
    public static synchronized FloatWindowManager shared() {
        if (null == instance) {
            instance = new FloatWindowManager();
        }
        return instance;
    }


    public void showFloatDetail() {
        // Launches from the first entry of HActivityManager.activityList; with an empty list only
        // a log line is written.
        if (HActivityManager.activityList.size() > 0) {
            Activity activity = HActivityManager.activityList.get(0);
            Intent intent = new Intent(activity, FloatDetailActivity.class);
            // The detail screen receives mCurrentQuickBean under the "bean" key, the same key the
            // web container intents use.
            intent.putExtra("bean", mCurrentQuickBean);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }else {
            Log.d(TAG,"activity注册失败");
        }

    }


    /**
     * Accepts a bean while the list holds fewer than FLOAT_WINDOW_MAX_SIZE entries, or one with
     * the same appId. Any entry with the same appId is removed first, so each appId appears once.
     * Returns false when the bean is rejected.
     */
    public boolean addToFloatWindow(FloatBean floatBean) {
        boolean result = true;
        String appId = floatBean.getQuickBean().getAppId();
        // Example with a cap of 3 and appIds [a, b, c]: adding d is rejected, while adding b
        // removes the old b and appends the new one, giving [a, c, b].
        if (cachedBeans.size() < FLOAT_WINDOW_MAX_SIZE || searchForFloatBean(appId) != null) {
            if (searchForFloatBean(appId) != null) {
                removeFromFloat(appId);
            }
            cachedBeans.add(floatBean);
        } else {
            result = false;
        }
        return result;
    }

    public FloatBean searchForFloatBean(String appId) {
        for (int i = 0; i < cachedBeans.size(); i++) {
            FloatBean bean = cachedBeans.get(i);
            // A null appId never matches, so the result is null; the bean's appId is read from the
            // field directly rather than through getAppId.
            if (appId != null && appId.equals(bean.getQuickBean().appId)) {
                return bean;
            }
        }
        return null;
    }

    public void removeFromFloat(String appId) {
        // A null or empty appId, or an empty list, does nothing; any exception during removal is
        // printed and swallowed.
        if (cachedBeans.size() > 0 && !TextUtils.isEmpty(appId)) {
            try {
                // Iterates the copy-on-write snapshot, so removing inside the loop works and every
                // matching entry is removed.
                for (FloatBean bean : cachedBeans) {
                    if (bean.getQuickBean().getAppId().equals(appId)) {
                        cachedBeans.remove(bean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCornersFloatCreate(Context context) {
        // ShowPattern.FOREGROUND limits the button to the app's foreground, and RESULT_HORIZONTAL
        // snaps it to the nearer side edge after a drag. It starts at the end edge, offset down by
        // three quarters of the screen height in integer math: a 2000 px screen gives 1500.
        EasyFloat.with(context)
                .setShowPattern(ShowPattern.FOREGROUND)
                .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                .setGravity(Gravity.END, 0, DisplayUtils.INSTANCE.getScreenHeight(context) * 3 / 4)
                .setLayout(R.layout.float_corners_layout, new OnInvokeView() {

                    @Override
                    public void invoke(@NonNull View view) {
                        view.findViewById(R.id.float_corners_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the detail screen first, then hides the button;
                                // onFloatShow can bring it back.
                                showFloatDetail();
                                onFloatHide();

                            }
                        });

                    }
                })
                .registerCallbacks(new OnFloatCallbacks() {
                    // Every callback here is empty, so the button reacts only through its click
                    // listener.
                    @Override
                    public void createdResult(boolean isCreated, @Nullable String msg, @Nullable View view) {

                    }

                    @Override
                    public void dismiss() {

                    }


                    @Override
                    public void drag(@NonNull View view, @NonNull MotionEvent motionEvent) {

                    }

                    @Override
                    public void dragEnd(@NonNull View view) {

                    }

                    @Override
                    public void hide(@NonNull View view) {

                    }


                    @Override
                    public void show(@NonNull View view) {

                    }

                    @Override
                    public void touchEvent(@NonNull View view, @NonNull MotionEvent motionEvent) {

                    }
                })
                .show();
    }

    public void updateFloatLayout(Activity activity) {
        // Creates the button only when EasyFloat reports none showing; otherwise the existing one
        // is kept.
        if (!EasyFloat.isShow()) {
            onCornersFloatCreate(activity);
        }

    }

    public void onFloatShow() {
        if (!isFloatShow()) {
            EasyFloat.show();
        }

    }

    public void onFloatClose() {
        // Dismisses the float outright, unlike onFloatHide, which only hides it.
        EasyFloat.dismiss();
    }

    public void onFloatHide() {
        if (isFloatShow()) {
            EasyFloat.hide();
        }
    }

    /**
     * 内部直接打开
     */
    public void internalLaunch(Context context, FloatBean floatBean) {
        // Marks a web container as in front before it is started.
        inH5Container = true;
        Intent intent = new Intent(context, QuickWebLoader.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing QuickWebLoader in the task to the
        // front instead of creating another, and the intent is delivered to that instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("bean", floatBean.getQuickBean());
        context.startActivity(intent);
    }

    public void jumpToMain(Context context) {
        inH5Container = false;
        // The target class comes from the first registered activity, and REORDER_TO_FRONT brings
        // that instance forward rather than starting a new one.
        Intent intent = new Intent(context, getMainActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * 打开全屏容器
     */
    public void quickLaunch(QuickBean quickBean) {
        inH5Container = true;
        // Launches from the first registered activity, the same one jumpToMain returns to.
        Activity activity = getMainActivity();
        Intent intent = new Intent(getMainActivity(), QuickWebLoader.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("bean", quickBean);
        activity.startActivity(intent);

    }

    public Activity getMainActivity() {
        // Returns null when the list is missing or empty.
        if (HActivityManager.activityList != null
                && HActivityManager.activityList.size() > 0) {
            return HActivityManager.activityList.get(0);
        } else {
            return null;
        }
    }

    public boolean isFloatShow() {
        return EasyFloat.isShow();
    }


    /**
     * 加入悬浮窗并最小化，返回主页面
     */
    public void createAndMinimize(Activity activity) {
        // Wraps the current bean and fragment; the page must set both fields before this call.
        FloatBean floatBean = new FloatBean(mCurrentQuickBean, mCurFragment);
        // When the list is full, the bean is dropped and no button is created, but the jump to the
        // main activity still happens.
        if (addToFloatWindow(floatBean)) {
            updateFloatLayout(activity);
        }

        jumpToMain(activity);

    }

    /**
     * 请求权限
     */
    public void showPermissionDialog(Activity activity) {

        // Cancelable, so back or an outside touch closes it; that path reaches the dismiss
        // listener with buttonClicked false and shows the failure toast.
        new IOSDialogBuilder(activity)
                .setTitle(activity.getString(R.string.app_float_permission_message))
                .setSubtitleVisible(false)
                .setBoldPositiveLabel(false)
                .setCancelable(true)
                .setPositiveListener(activity.getString(R.string.allow), new IOSDialogClickListener() {
                    @Override
                    public void onClick(IOSDialog dialog) {
                        // Asks EasyFloat to request the float-window permission and shows a
                        // success or failure toast when the result comes back.
                        PermissionUtils.requestPermission(activity, new OnPermissionResult() {
                            @Override
                            public void permissionResult(boolean isOpen) {
                                if (isOpen) {
                                    Toast.makeText(activity, activity.getString(R.string.app_float_permission_success), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.app_float_permission_fail), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Closes the dialog right after starting the request; the result toast
                        // comes later from the callback.
                        dialog.dismiss();
                    }
                })
                .setDismissListener(new IOSDialogDismissListener() {
                    @Override
                    public void onDismiss(IOSDialog iosDialog, boolean buttonClicked) {
                        if (!buttonClicked) {
                            Toast.makeText(activity, activity.getString(R.string.app_float_permission_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build()
                .show();
    }

    public void removeFromFraManager(QuickFragment quickFragment, FragmentManager fragmentManager) {
        // Removes the fragment with a fade; commit() schedules the transaction rather than running
        // it immediately.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(quickFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Exceptions are printed and swallowed, so a failure in hiding or posting gives the caller no
     * error.
     */
    public void clearCache() {
        try {
            if (cachedBeans != null && cachedBeans.size() > 0) {
                cachedBeans.clear();
            }
            onFloatHide();
            // Subscribers to PageCloseEvent on the default EventBus receive this; the event
            // carries no data.
            EventBus.getDefault().post(new PageCloseEvent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
