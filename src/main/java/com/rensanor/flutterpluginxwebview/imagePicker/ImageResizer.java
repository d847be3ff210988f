/*
 * Reads only a picture's size first, works out one scale factor from the optional bounds, and
 * decodes the full bitmap only when a real shrink is needed. The scaled bitmap is written to
 * externalFilesDirectory, and the original's EXIF tags are then copied onto the new file through
 * exifDataCopier. On any failure along the way, the caller gets the original path back.
 */
package com.rensanor.flutterpluginxwebview.imagePicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Scales a picture down to fit a maximum size, keeping its proportions, into a new file. */
public class ImageResizer {
    private final File externalFilesDirectory;
    private final ExifDataCopier exifDataCopier;

    public ImageResizer(File externalFilesDirectory, ExifDataCopier exifDataCopier) {
        this.externalFilesDirectory = externalFilesDirectory;
        this.exifDataCopier = exifDataCopier;
    }

    /**
     * The path of a copy that fits maxWidth x maxHeight (a null bound is no bound), or imagePath
     * itself when the picture fits already or cannot be read or written.
     */
    public String resizeImageIfNeeded(String imagePath, Double maxWidth, Double maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight and allocates no
        // pixels.
        bounds.inJustDecodeBounds = true;
        decode(imagePath, bounds);
        double width = bounds.outWidth;
        double height = bounds.outHeight;
        // An unreadable or undecodable file leaves the size at zero or below, so the picture is
        // returned untouched.
        if (width <= 0 || height <= 0) {
            return imagePath;
        }
        // Worked example: 4000x3000 with maxWidth 1000 and maxHeight 500. The width gives 0.25,
        // which would make the height 750 > 500, so the scale becomes 500/3000 ≈ 0.1667 and the
        // result is about 667x500.
        double scale = 1;
        if (maxWidth != null && width > maxWidth) {
            scale = maxWidth / width;
        }
        if (maxHeight != null && height * scale > maxHeight) {
            scale = maxHeight / height;
        }
        // The scale stays exactly 1 only when neither bound was exceeded.
        if (scale == 1) {
            return imagePath;
        }
        Bitmap bitmap = decode(imagePath, null);
        if (bitmap == null) {
            return imagePath;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)), true);
        String name = new File(imagePath).getName();
        boolean png = name.toLowerCase().endsWith(".png");
        // The output name depends only on the source name, so resizing the same file again
        // overwrites the earlier copy.
        File resized = new File(externalFilesDirectory, "scaled_" + name);
        externalFilesDirectory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(resized)) {
            // Only a name ending in .png is written as PNG; any other name is written as JPEG, at
            // quality 100 in both cases.
            scaled.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.w("ImageResizer", "not resized: " + e);
            return imagePath;
        }
        // This runs after the try block has closed the stream, so the EXIF writer sees the
        // complete file. Its failures are logged inside copyExif and do not change the returned
        // path.
        exifDataCopier.copyExif(imagePath, resized.getPath());
        return resized.getPath();
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }
}
