package com.quick.core.util.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers.
 */
public class DateUtil {

    /**
     * Formats a date with a SimpleDateFormat pattern, such as "yyyyMMddHHmmss".
     */
    public static String convertDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
