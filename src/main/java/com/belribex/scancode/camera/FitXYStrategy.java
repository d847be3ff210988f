/*
 * Ranks candidate camera preview sizes against the desired size and lays the chosen preview over
 * the whole viewfinder, stretching it as needed. getScore multiplies a per-axis scale score by the
 * cube of an aspect-ratio score, so aspect mismatch weighs more.
 */
package com.belribex.scancode.camera;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.PreviewScalingStrategy;

/**
 * 图片比例优先，画布充满画面完全显示，所以相差比例没有检测结果变形那么重要
 */
public class FitXYStrategy extends PreviewScalingStrategy {
    private static final String TAG = FitXYStrategy.class.getSimpleName();

    @Override
    protected float getScore(Size candidate, Size desired) {
        // Non-positive candidate dimensions score 0.
        if (candidate.width <= 0 || candidate.height <= 0) {
            return 0;
        }
        float scaleX = candidate.width * 1.0f / desired.width;
        float scaleY = candidate.height * 1.0f / desired.height;
        // Example: candidate 1280x720, desired 1920x1080 gives scales of 0.667 per axis, each
        // folded to 1.5, so scaleScore is about 0.444; the aspect ratios match, so that is the
        // final score.
        float scaleScore = 1.0f / absRatio(scaleX) / absRatio(scaleY);

        float candidateRatio = candidate.width * 1.0f / candidate.height;
        float desiredRatio = desired.width * 1.0f / desired.height;
        float ratio = candidateRatio / desiredRatio;
        float ratioScore = 1.0f / absRatio(ratio);
        return ratioScore * ratioScore * ratioScore * scaleScore;
    }

    @Override
    public Rect scalePreview(Size previewSize, Size viewfinderSize) {
        // Previews are not cropped or letterboxed.
        return new Rect(0, 0, viewfinderSize.width, viewfinderSize.height);
    }

    /**
     * Returns the ratio folded so that it is always >= 1.0.
     */
    private static float absRatio(float ratio) {
        // Example: 0.5 folds to 2.0.
        if (ratio < 1.0f) {
            return 1.0f / ratio;
        }
        return ratio;
    }
}
