package com.journeyapps.myopposcanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * A scanned barcode: hands on to zxing-android-embedded's BarcodeResult.
 */
public class BarcodeResult {
    private final com.journeyapps.barcodescanner.BarcodeResult result;

    public BarcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
        this.result = result;
    }

    public Result getResult() {
        return result.getResult();
    }

    public String getText() {
        return result.getText();
    }

    public BarcodeFormat getBarcodeFormat() {
        return result.getBarcodeFormat();
    }
}
