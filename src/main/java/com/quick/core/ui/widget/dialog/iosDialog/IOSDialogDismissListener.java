package com.quick.core.ui.widget.dialog.iosDialog;

public interface IOSDialogDismissListener {
    /**
     * buttonClicked is true when a button closed the dialog, false when it was cancelled.
     */
    void onDismiss(IOSDialog iosDialog, boolean buttonClicked);
}
