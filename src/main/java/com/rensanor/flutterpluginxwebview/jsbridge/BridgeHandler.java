package com.rensanor.flutterpluginxwebview.jsbridge;

/** Native side of one bridge call that a page makes by name; it answers through function. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
