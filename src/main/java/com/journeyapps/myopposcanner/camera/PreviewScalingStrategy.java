package com.journeyapps.myopposcanner.camera;

import android.graphics.Rect;

import com.journeyapps.myopposcanner.Size;

/**
 * zxing-android-embedded's PreviewScalingStrategy, written against this package's Size: the
 * camera's sizes are handed on to getScore and scalePreview as that Size.
 */
public abstract class PreviewScalingStrategy extends com.journeyapps.barcodescanner.camera.PreviewScalingStrategy {

    /**
     * Scores a preview size against the desired one: higher is better.
     */
    protected float getScore(Size candidate, Size desired) {
        return super.getScore(candidate, desired);
    }

    /**
     * Where the preview is drawn within the viewfinder.
     */
    public abstract Rect scalePreview(Size previewSize, Size viewfinderSize);

    @Override
    protected float getScore(com.journeyapps.barcodescanner.Size candidate, com.journeyapps.barcodescanner.Size desired) {
        return getScore(new Size(candidate.width, candidate.height), new Size(desired.width, desired.height));
    }

    @Override
    public Rect scalePreview(com.journeyapps.barcodescanner.Size previewSize, com.journeyapps.barcodescanner.Size viewfinderSize) {
        return scalePreview(new Size(previewSize.width, previewSize.height), new Size(viewfinderSize.width, viewfinderSize.height));
    }
}
