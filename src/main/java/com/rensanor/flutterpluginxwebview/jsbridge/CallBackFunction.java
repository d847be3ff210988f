package com.rensanor.flutterpluginxwebview.jsbridge;

/** Sends a bridge call's answer back to the page's callback. */
public interface CallBackFunction {
    void onCallBack(String data);
}
