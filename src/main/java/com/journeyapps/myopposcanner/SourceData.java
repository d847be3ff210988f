package com.journeyapps.myopposcanner;

/**
 * zxing-android-embedded's SourceData: one camera preview frame.
 */
public class SourceData extends com.journeyapps.barcodescanner.SourceData {

    public SourceData(byte[] data, int dataWidth, int dataHeight, int imageFormat, int rotation) {
        super(data, dataWidth, dataHeight, imageFormat, rotation);
    }
}
