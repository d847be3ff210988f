package com.journeyapps.myopposcanner;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * zxing-android-embedded's DecoratedBarcodeView (camera preview, viewfinder and status text),
 * taking this package's BarcodeCallback.
 */
public class DecoratedBarcodeView extends com.journeyapps.barcodescanner.DecoratedBarcodeView {

    public DecoratedBarcodeView(Context context) {
        super(context);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecoratedBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Decodes one barcode, then stops decoding.
     */
    public void decodeSingle(BarcodeCallback callback) {
        decodeSingle(wrap(callback));
    }

    /**
     * Decodes barcodes until stopped.
     */
    public void decodeContinuous(BarcodeCallback callback) {
        decodeContinuous(wrap(callback));
    }

    private static com.journeyapps.barcodescanner.BarcodeCallback wrap(final BarcodeCallback callback) {
        return new com.journeyapps.barcodescanner.BarcodeCallback() {
            @Override
            public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
                callback.barcodeResult(new BarcodeResult(result));
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
                callback.possibleResultPoints(resultPoints);
            }
        };
    }
}
