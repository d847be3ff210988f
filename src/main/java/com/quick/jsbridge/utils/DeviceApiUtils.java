/*
 * Dials the static phoneNum, or texts it the static message, using the page's context; callers set
 * both fields first.
 */
package com.quick.jsbridge.utils;

import com.quick.core.util.device.DeviceUtil;
import com.quick.jsbridge.view.IQuickFragment;

public class DeviceApiUtils {
    public static String message;
    public static String phoneNum;


    public static void callPhone(IQuickFragment quickFragment) {
        DeviceUtil.callPhone(quickFragment.getPageControl().getContext(),phoneNum);
    }

    public static void sendSms(IQuickFragment quickFragment) {
        DeviceUtil.sendMsg(quickFragment.getPageControl().getContext(),phoneNum,message);
    }


}
