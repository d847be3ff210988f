package com.journeyapps.myopposcanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.Map;

/**
 * zxing-android-embedded's DefaultDecoderFactory: decoders for the given formats, hints, character
 * set and scan type (0 normal, 1 inverted, 2 mixed).
 */
public class DefaultDecoderFactory extends com.journeyapps.barcodescanner.DefaultDecoderFactory {

    public DefaultDecoderFactory(Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> hints,
                                 String characterSet, int scanType) {
        super(decodeFormats, hints, characterSet, scanType);
    }
}
