/*
 * Reads Android system properties by running the getprop command and keeping the first output
 * line. getModVersion maps a ROM name to its property key, reads that property, trims any suffix
 * after a hyphen, and returns "Unknown" when nothing usable is read.
 */
package com.rensanor.mqtt.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SysUtils {
    private static final String TAG = "SysUtils";

    /**
     * Access the OEM rom version
     * @param brand the ROM name
     * @return The OEM rom version string,We will return a string "Unknown" if we can't read it from the system
     */
    public static String getModVersion(String brand){
        int index;
        // Matching is exact and case-sensitive; a null brand makes the switch throw
        // NullPointerException.
        switch (brand){
            case "OPPO":
                index = 0;
                break;
            case "MIUI":
                index = 1;
                break;
            case "VIVO":
                index = 2;
                break;
            case "HUAWEI":
                index = 3;
                break;
            case "SMARTISAN":
                index = 4;
                break;
            default:
                index = -1;
        }

        String version = getSystemProperty(
                index == 0 ? "ro.build.version.opporom" : index == 1 ? "ro.miui.ui.version.name"
                        : index == 2 ? "ro.vivo.os.version" : index == 3 ?"ro.build.version.emui"
                        : index == 4 ? "ro.smartisan.version" : "Unknown"
        );
        if (version != null) {
            // Replaces a run of digits and dots, plus a hyphen and everything after it, with just
            // the run. For example, "V12.5-dev" becomes "V12.5", and text without a hyphen stays
            // unchanged.
            version = version.replaceAll("([0-9.]+?)-.+", "$1");
        }

        // Null comes from a failed command or from no output line; an empty line also ends up
        // here.
        if (version == null || version.length() == 0){
            version = "Unknown";
        }

        return version;
    }

    public static String getSystemProperty(String propName) {
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // readLine returns null when the command prints nothing.
            return input.readLine();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
    }
}
