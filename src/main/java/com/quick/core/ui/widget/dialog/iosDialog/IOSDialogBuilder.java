/*
 * Collects dialog settings through chained setters that each return the builder. build() hands the
 * builder to the IOSDialog constructor, which reads its package-private fields directly. title and
 * positiveLabel start as null, while cancelable, subtitleVisible and boldPositiveLabel start as
 * true.
 */
package com.quick.core.ui.widget.dialog.iosDialog;

import android.content.Context;

public class IOSDialogBuilder {
    private final Context context;
    String title;
    boolean subtitleVisible = true;
    boolean boldPositiveLabel = true;
    boolean cancelable = true;
    String positiveLabel;
    IOSDialogClickListener positiveListener;
    IOSDialogDismissListener dismissListener;

    public IOSDialogBuilder(Context context) {
        this.context = context;
    }

    public IOSDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public IOSDialogBuilder setSubtitleVisible(boolean visible) {
        this.subtitleVisible = visible;
        return this;
    }

    public IOSDialogBuilder setBoldPositiveLabel(boolean bold) {
        this.boldPositiveLabel = bold;
        return this;
    }

    public IOSDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * A null label gives a dialog without a positive button.
     */
    public IOSDialogBuilder setPositiveListener(String label, IOSDialogClickListener listener) {
        this.positiveLabel = label;
        this.positiveListener = listener;
        return this;
    }

    public IOSDialogBuilder setDismissListener(IOSDialogDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Each call makes a new dialog. The dialog reads positiveListener and dismissListener from
     * this builder when events fire, so changing them after build still takes effect.
     */
    public IOSDialog build() {
        return new IOSDialog(context, this);
    }
}
