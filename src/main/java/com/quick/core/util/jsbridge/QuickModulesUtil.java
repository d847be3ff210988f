/*
 * Looks up a module's class name by key in a properties asset. The file is loaded once and kept
 * for the life of the process.
 */
package com.quick.core.util.jsbridge;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Maps a JS module name to the class that implements it, from assets/quick_modules.properties.
 */
public class QuickModulesUtil {
    public static final String MODULES_FILE = "quick_modules.properties";
    private static Properties properties;

    public static synchronized String getProperties(Context context, String key) {
        // Synchronized, so the first load happens only once. If reading fails, an empty table is
        // cached, and every later lookup returns null with no retry.
        if (properties == null) {
            Properties p = new Properties();
            try (InputStream in = context.getAssets().open(MODULES_FILE)) {
                p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            properties = p;
        }
        return properties.getProperty(key);
    }
}
