/*
 * Closes each given resource in order and skips nulls; an IOException is printed, and the
 * remaining resources are still closed.
 */
package com.quick.jsbridge.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void closeAll(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
