// Stand-in for EasyFloat (float window over WindowManager): the overlay permission's answer.
package com.lzf.easyfloat.interfaces;

public interface OnPermissionResult {
    void permissionResult(boolean isOpen);
}
