// Stand-in for the push service's result callback (com.heytap.msp.push): how the push service answers.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    /** code 0: registered, with the register id. */
    void onRegister(int code, String registerId);

    /** code 0: unregistered. */
    void onUnRegister(int code);

    /** code 0 and status 0: push is running. */
    void onGetPushStatus(int code, int status);

    /** code 0 and status 0: the app's notifications are on. */
    void onGetNotificationStatus(int code, int status);

    void onSetPushTime(int code, String result);
}
