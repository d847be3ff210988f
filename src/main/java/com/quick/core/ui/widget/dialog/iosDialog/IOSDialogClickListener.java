/*
 * Receives the IOSDialog whose positive button was clicked.
 */
package com.quick.core.ui.widget.dialog.iosDialog;

public interface IOSDialogClickListener {
    void onClick(IOSDialog dialog);
}
