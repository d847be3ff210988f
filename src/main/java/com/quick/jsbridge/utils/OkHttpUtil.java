/*
 * Keeps one lazily created OkHttp client that every enqueue reuses, and converts JSON parameters
 * into query parameters on a url.
 */
package com.quick.jsbridge.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class OkHttpUtil {
    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static void enqueue(Request request, Callback callback) {
        // The call is asynchronous; OkHttp runs the callback on its own threads, not on the main
        // thread.
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * The object's top-level entries as strings; an empty map for null.
     */
    public static Map<String, String> parseJsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and nested values into their text, so the number 1
                // becomes "1".
                map.put(key, json.optString(key));
            }
        }
        return map;
    }

    public static String appendUrlParams(String url, Map<String, String> params) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null || params == null || params.isEmpty()) {
            // A url that HttpUrl cannot parse, such as one without http or https, comes back
            // unchanged.
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Adds rather than replaces, so existing names stay, and HttpUrl encodes each value.
            // The order follows the HashMap and is not fixed. For example, query p=1 plus q=2 ends
            // in ?p=1&q=2.
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
