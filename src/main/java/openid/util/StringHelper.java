package openid.util;

/**
 * Names that the legacy ID path keeps hidden pass through as they are: no decoder is written here, so
 * the legacy service is never found and the "com.oplus.stdid" path carries the ID queries.
 */
public class StringHelper {
    public static String decode(String value) {
        return value;
    }
}
