package com.quick.core.util.common;

import org.json.JSONArray;

public class JsonUtil {
    /**
     * The array's items as strings; defaultValue when the array is null.
     */
    public static String[] parseJSONArray(JSONArray array, String[] defaultValue) {
        if (array == null) {
            return defaultValue;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.optString(i);
        }
        return result;
    }
}
