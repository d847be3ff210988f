package com.quick.core.util.constant;

/**
 * Settings shared by the H5 container: dark mode, and the last camera photo and video paths.
 */
public class Constant {
    public static boolean isDarkMode = false;
    public static String cameraPath = "";
    public static String videoPath = "";
}
