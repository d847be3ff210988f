// Stand-in for the web-cache library's Base64 helper: hands on to java.util.Base64.
package com.netease.hearttouch.candywebcache.cachemanager;

import java.io.UnsupportedEncodingException;

public class Base64 {
    public static String encode(byte[] data) throws UnsupportedEncodingException {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
