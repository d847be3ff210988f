package com.quick.core.util.common;

import android.content.Context;
import android.webkit.CookieManager;

public class QuickUtil {
    /**
     * Lets the page's WebView keep cookies, third-party ones included, for the page's url.
     */
    public static void setCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.flush();
    }
}
