// Stand-in for the image picker library's media types.
package com.oppo.widget.imagepick;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    PNG("image/png"), JPEG("image/jpeg"), GIF("image/gif"), BMP("image/x-ms-bmp"), WEBP("image/webp"),
    AVI("video/avi"), MP4("video/mp4"), MPEG("video/mpeg"), MKV("video/x-matroska"), THREEGPP("video/3gpp"),
    TS("video/mp2ts"), WEBM("video/webm"), THREEGPP2("video/3gpp2");

    /**
     * Unlike the library's types, these carry no file extensions.
     */
    public final String mimeTypeName;

    MimeType(String mimeTypeName) {
        this.mimeTypeName = mimeTypeName;
    }

    public static Set<MimeType> of(MimeType type, MimeType... rest) {
        return EnumSet.of(type, rest);
    }
}
