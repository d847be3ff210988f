package com.ralvalix.appupdateplugin.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvalix.appupdateplugin.R;

/**
 * Enum with a single constant: one dialog at a time, built from an AppDialogConfig over its layout
 * (title, main title, content, Cancel, OK, progress bar).
 */
public enum AppDialog {

    INSTANCE;

    private Dialog dialog;
    private View cancelButton;
    private ProgressBar progressBar;

    /** 更新对话框的内容, 记住其取消按钮和进度条 */
    public View createAppDialogView(Context context, AppDialogConfig config) {
        View view = createView(context, config);
        cancelButton = view.findViewById(R.id.btnCancel);
        progressBar = view.findViewById(R.id.progressBar);
        return view;
    }

    /** 系统升级提示的内容 */
    public View createAppUpgradeDialogTip(Context context, AppDialogConfig config) {
        return createView(context, config);
    }

    private View createView(Context context, final AppDialogConfig config) {
        int layoutId = config.getLayoutId() != 0 ? config.getLayoutId() : R.layout.dialog;
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        setText(view.findViewById(R.id.tvTitle), config.getTitle());
        setText(view.findViewById(R.id.tvMainTitle), config.getMainTitle());
        setText(view.findViewById(R.id.tvContent), config.getContent());
        Button ok = view.findViewById(R.id.btnOK);
        if (!TextUtils.isEmpty(config.getOk())) {
            ok.setText(config.getOk());
        }
        ok.setVisibility(config.isHideOK() ? View.GONE : View.VISIBLE);
        ok.setOnClickListener(v -> {
            if (config.getOnClickOk() != null) {
                config.getOnClickOk().onClick(v);
            } else {
                dismissDialog();
            }
        });
        View cancel = view.findViewById(R.id.btnCancel);
        cancel.setVisibility(config.isHideCancel() ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> dismissDialog());
        view.findViewById(R.id.progressBar).setVisibility(config.isHideProgressBar() ? View.GONE : View.VISIBLE);
        return view;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** 显示对话框, isCancel为false时返回键和点击外部都不能关闭 */
    public void showDialog(Context context, View contentView, boolean isCancel) {
        dismissDialog();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(isCancel);
        dialog.setCanceledOnTouchOutside(isCancel);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /** 开始下载后隐藏取消按钮 */
    public void dismissCancelButton() {
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void setProgressbarMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void setProgressbarProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
