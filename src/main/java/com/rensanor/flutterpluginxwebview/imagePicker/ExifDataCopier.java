package com.rensanor.flutterpluginxwebview.imagePicker;

import android.media.ExifInterface;
import android.util.Log;

/** Copies a picture's EXIF data (orientation, time, camera, place) to its resized copy. */
public class ExifDataCopier {
    private static final String[] ATTRIBUTES = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP};

    /** Only JPEG files carry EXIF data that can be written; for other files nothing is copied. */
    void copyExif(String filePathOri, String filePathDest) {
        try {
            ExifInterface oldExif = new ExifInterface(filePathOri);
            ExifInterface newExif = new ExifInterface(filePathDest);
            for (String attribute : ATTRIBUTES) {
                String value = oldExif.getAttribute(attribute);
                if (value != null) {
                    newExif.setAttribute(attribute, value);
                }
            }
            newExif.saveAttributes();
        } catch (Exception e) {
            Log.w("ExifDataCopier", "EXIF data not copied: " + e);
        }
    }
}
