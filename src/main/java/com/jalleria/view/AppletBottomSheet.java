/*
 * Builds the bottom-sheet menu for the applet running in a QuickWebView. createSheet must run
 * before show or getMenuLl do anything: it inflates the layout, clears the sheet background, binds
 * the views into a holder and fills them from H5HybridPlugin.applet. Taps on the holder's views go
 * to onClick. Cancel closes the sheet, restart loads the applet's start address with history
 * cleared, and the in-quick row asks the Flutter side through the "refreshQuick" channel method to
 * toggle the applet, updating the row on success. The menu container is exposed so callers can add
 * entries.
 */
package com.jalleria.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalleria.control.AppletWebloaderControl;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belribex.h5_hybrid_plugin.H5HybridPlugin;
import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.ui.widget.ToastUtil;
import com.quick.jsbridge.view.webview.QuickWebView;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AppletBottomSheet implements View.OnClickListener {

    public static final String TAG = AppletBottomSheet.class.getSimpleName();

    /**
     * Stays null until createSheet runs.
     */
    public BottomSheetDialog bottomSheet = null;

    public LinearLayout menuView = null;

    public BottomViewHolder holder = null;

    private QuickWebView webView;

    /**
     * Held so goHome can reset the page-load history and the web client's history flag.
     */
    private AppletWebloaderControl control;

    public AppletBottomSheet(QuickWebView webView) {
        this.webView = webView;
    }

    /**
     * Does nothing before createSheet or while the sheet is already visible.
     */
    public void show() {
        if (bottomSheet != null && !bottomSheet.isShowing())
            bottomSheet.show();
    }

    public void createSheet(Context context, AppletWebloaderControl control) {
        bottomSheet = new BottomSheetDialog(context);

        this.control = control;

        bottomSheet.setCancelable(true);

        bottomSheet.setContentView(R.layout.applet_bottom_sheet);

        //注意：需要设置布局的背景色为透明，否则无论如何都去不了默认的白色背景

        FrameLayout bottomSheetLayout = bottomSheet.findViewById(R.id.design_bottom_sheet);
        // design_bottom_sheet is the container id inside Material's BottomSheetDialog. Its white
        // background shows through unless it is cleared here.
        if (bottomSheetLayout != null) {
            bottomSheetLayout.setBackgroundResource(android.R.color.transparent);
        }

        initBottomView(bottomSheet, context);
    }


    /***
     * 返回菜单列表
     */
    public LinearLayout getMenuLl() {
        // Null until createSheet has run.
        if (bottomSheet != null)
            return menuView;
        return null;
    }


    /**
     * 初始化底部有关布局UI界面
     */
    private void initBottomView(BottomSheetDialog bottomSheet, Context context) {
        // Each call creates a new holder, so the views it references belong to the latest sheet
        // only.
        holder = new BottomViewHolder();
        holder.iconIv = bottomSheet.findViewById(R.id.id_applet_icon);
        holder.nameTv = bottomSheet.findViewById(R.id.id_applet_name);
        holder.descriptionTv = bottomSheet.findViewById(R.id.id_applet_description);
        holder.cancelBtn = bottomSheet.findViewById(R.id.id_applet_cancel);
        holder.cancelBtn.setOnClickListener(this);

        holder.restartLl = bottomSheet.findViewById(R.id.id_applet_restart);
        holder.restartLl.setOnClickListener(this);
        holder.inQuickLl = bottomSheet.findViewById(R.id.id_applet_in_quick_ll);
        holder.inQuickLl.setOnClickListener(this);
        holder.inQuickIv = bottomSheet.findViewById(R.id.id_applet_in_quick_iv);
        holder.inQuickTv = bottomSheet.findViewById(R.id.id_applet_in_quick_tv);

        // With no applet set, the icon, texts and in-quick row keep their layout defaults.
        if (H5HybridPlugin.applet != null) {
            Glide.with(context)
                    .load(H5HybridPlugin.applet.getIcon())
                    .apply(new RequestOptions().placeholder(R.drawable.applet_bottom_place_holder))
                    .into(holder.iconIv);
            holder.nameTv.setText(H5HybridPlugin.applet.getName());
            holder.descriptionTv.setText(H5HybridPlugin.applet.getDescription());

            // Expected states are -1 (row hidden), 0 (not added, offer "add") and 1 (added, offer
            // "remove"). Any other value shows the row with the layout's default icon and text.
            if (H5HybridPlugin.applet.getInQuick() != -1) {
                holder.inQuickLl.setVisibility(View.VISIBLE);
                if (H5HybridPlugin.applet.getInQuick() == 0) {
                    holder.inQuickIv.setImageResource(R.drawable.applet_in_quick_0);
                    holder.inQuickTv.setText(R.string.applet_inquick_add);
                } else if (H5HybridPlugin.applet.getInQuick() == 1) {
                    holder.inQuickIv.setImageResource(R.drawable.applet_in_quick_1);
                    holder.inQuickTv.setText(R.string.applet_inquick_remove);
                }
            } else {
                holder.inQuickLl.setVisibility(View.GONE);
            }
        }

        holder.menuLL = bottomSheet.findViewById(R.id.id_applet_menu_list_ll);
        menuView = holder.menuLL;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The restart row goes home rather than reloading the current page.
        if (v.getId() == R.id.id_applet_cancel) {
            cancel();
        } else if (v.getId() == R.id.id_applet_restart) {
            goHome();
        } else if (v.getId() == R.id.id_applet_in_quick_ll) {
            inQuickClick();
        }
    }

    /**
     * Sends the original appId and asks to add only when the state is 0. Every other state sends
     * addToQuick false.
     */
    private void inQuickClick() {
        Map<String, Object> args = new HashMap<>();
        args.put("appId", H5HybridPlugin.applet.getOriginalAppId());
        if (H5HybridPlugin.applet.getInQuick() == 0) {
            args.put("addToQuick", true);
        } else {
            args.put("addToQuick", false);
        }
        H5HybridPlugin.channel.invokeMethod("refreshQuick", args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A Boolean reply means the Flutter side handled the request. On true, the local
                // state flips 0 to 1 or back, and the icon and label swap to match. On false, a
                // failure toast shows. Both outcomes close the sheet. A non-Boolean reply shows
                // the administrator tip and leaves the sheet open.
                if (result instanceof Boolean) {
                    if ((Boolean) result) {
                        if (H5HybridPlugin.applet.getInQuick() == 0) {
                            ToastUtil.toastShort(webView.getContext(), webView.getContext().getString(R.string.applet_inquick_add_success));
                            H5HybridPlugin.applet.setInQuick(1);
                            holder.inQuickIv.setImageResource(R.drawable.applet_in_quick_1);
                            holder.inQuickTv.setText(R.string.applet_inquick_remove);
                        } else {
                            ToastUtil.toastShort(webView.getContext(), webView.getContext().getString(R.string.applet_inquick_remove_success));
                            H5HybridPlugin.applet.setInQuick(0);
                            holder.inQuickIv.setImageResource(R.drawable.applet_in_quick_0);
                            holder.inQuickTv.setText(R.string.applet_inquick_add);
                        }
                    } else {
                        ToastUtil.toastShort(webView.getContext(), webView.getContext().getString(R.string.applet_inquick_failed));
                    }
                    cancel();
                } else {
                    ToastUtil.toastShort(webView.getContext(), webView.getContext().getString(R.string.applet_inquick_adminstrator_tip));
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    private void restartApplet() {
        webView.reload();
        cancel();
    }

    /**
     * Safe to call before createSheet, when bottomSheet is still null.
     */
    private void cancel() {
        if (bottomSheet != null) {
            bottomSheet.cancel();
        }
    }

    /**
     * 回到首页
     */
    private void goHome() {
        // The page-load history is cleared before the start address loads, and the WebView back
        // stack once it has loaded, so back navigation cannot return to earlier pages. The sheet
        // closes even when nothing was loaded.
        if (webView != null && H5HybridPlugin.applet != null) {
            control.webviewClient.clearHistory = true;
            control.pageLoad.getHistoryUrl().clear();
            webView.loadUrl(H5HybridPlugin.applet.getAddress());
        }
        cancel();
    }


    /**
     * Holds references to the views of one inflated sheet, filled once by initBottomView.
     */
    class BottomViewHolder {

        public ImageView iconIv;
        public TextView nameTv;
        public TextView descriptionTv;
        public TextView cancelBtn;
        public LinearLayout restartLl;
        public LinearLayout inQuickLl;
        public ImageView inQuickIv;
        public TextView inQuickTv;
        public LinearLayout menuLL;

    }
}
