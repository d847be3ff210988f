/*
 * Wraps an AlertDialog built from an IOSDialogBuilder's title, cancelable flag and optional
 * positive button. It records whether that button was pressed and passes the flag to the builder's
 * dismiss listener. The listener can then tell a button close from a cancel or a dismiss() call.
 */
package com.quick.core.ui.widget.dialog.iosDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A title and a positive button, shown as an alert dialog.
 */
public class IOSDialog {
    private final AlertDialog dialog;
    /**
     * Nothing resets this, so after one click it stays true if the dialog is shown again.
     */
    private boolean buttonClicked = false;

    IOSDialog(Context context, final IOSDialogBuilder builder) {
        AlertDialog.Builder b = new AlertDialog.Builder(context)
                .setTitle(builder.title)
                .setCancelable(builder.cancelable);
        // With a null label no button is added, and buttonClicked stays false.
        if (builder.positiveLabel != null) {
            b.setPositiveButton(builder.positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // This is set before the listener runs. AlertDialog dismisses itself after a
                    // button click, so the dismiss listener then sees true.
                    buttonClicked = true;
                    if (builder.positiveListener != null) {
                        builder.positiveListener.onClick(IOSDialog.this);
                    }
                }
            });
        }
        dialog = b.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (builder.dismissListener != null) {
                    builder.dismissListener.onDismiss(IOSDialog.this, buttonClicked);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
