package com.journeyapps.myopposcanner;

/**
 * zxing-android-embedded's Size: a width and a height in pixels.
 */
public class Size extends com.journeyapps.barcodescanner.Size {

    public Size(int width, int height) {
        super(width, height);
    }
}
