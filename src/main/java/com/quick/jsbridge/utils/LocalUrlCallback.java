/*
 * Single-method callback that receives a URL string as its result.
 */
package com.quick.jsbridge.utils;

public interface LocalUrlCallback {
    void result(String url);

}
