/*
 * Detects image data URIs with a png, jpg or wildcard type and decodes the Base64 payload after
 * the comma into a Bitmap, returning null whenever decoding fails.
 */
package com.jalleria.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

public class ImageUtils {

    public static boolean isBase64Img(String imgUrl) {
        if (TextUtils.isEmpty(imgUrl))
            return false;
        return imgUrl.startsWith("data:image/png;base64,") || imgUrl.startsWith("data:image/*;base64,") || imgUrl.startsWith("data:image/jpg;base64,");
    }

    public static Bitmap stringToBitmap(String img) {
        Bitmap bitmap = null;
        try {
            // Takes the text between the first and second comma. Input with no comma throws here,
            // and the catch returns null.
            byte[] decodedBytes = Base64.decode(img.split(",")[1], Base64.DEFAULT);
            // Returns null when the bytes do not form a decodable image.
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
