/*
 * Finds a drawable or color id by field name through reflection on R's nested classes. An unknown
 * name or any reflection failure gives 0, which is never a valid resource id.
 */
package com.quick.core.util.reflect;

import com.belribex.h5_hybrid_plugin.R;

/**
 * Resource ids by name, read from the R classes.
 */
public class ResManager {
    public static int getDrawableInt(String name) {
        return getInt(R.drawable.class, name);
    }

    public static int getColorInt(String name) {
        return getInt(R.color.class, name);
    }

    private static int getInt(Class<?> clazz, String name) {
        try {
            return clazz.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
