package top.zibin.luban;

/**
 * Stand-in for Luban's filter (top.zibin.luban, not served by any registry here): decides which
 * images get compressed.
 */
public interface CompressionPredicate {
    /** True to compress the image at this path, false to hand it back as it is. */
    boolean apply(String path);
}
