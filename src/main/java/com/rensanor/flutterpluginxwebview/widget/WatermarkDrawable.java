/*
 * A Drawable that tiles repeated, rotated text across its bounds as a watermark. One shared
 * instance is configured through chained setters that return that instance, and draw reads the
 * text, color, size and rotation set there. The canvas is rotated once for the whole pattern, then
 * each label is rotated again about its own start point.
 */
package com.rensanor.flutterpluginxwebview.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class WatermarkDrawable extends Drawable {
    /**
     * Shared instance; the setters return this field, so chains only work on an object obtained
     * from getInstance.
     */
    private static WatermarkDrawable sInstance;

    private Paint mPaint = new Paint();

    private String mText;

    private int mTextColor;
    private float mTextSize;
    private float mRotation;

    private WatermarkDrawable() {

    }

    /**
     * The first call creates the instance under the class lock; later calls return the same
     * object.
     */
    public static WatermarkDrawable getInstance() {
        synchronized (WatermarkDrawable.class) {
            if (sInstance == null) {
                synchronized(WatermarkDrawable.class) {
                    sInstance = new WatermarkDrawable();
                }
            }
            return sInstance;
        }
    }

    public WatermarkDrawable setText(String text) {
        this.mText = text;
        return sInstance;
    }

    public WatermarkDrawable setTextColor(int color) {
        this.mTextColor = color;
        return sInstance;
    }

    public WatermarkDrawable setTextSize(float size) {
        this.mTextSize = size;
        return sInstance;
    }

    public WatermarkDrawable setRotation(float rotation) {
        this.mRotation = rotation;
        return sInstance;
    }

    @Override
    public void draw(Canvas canvas) {
        // 计算整个屏幕的斜边
        int width = getBounds().right;
        int height = getBounds().bottom;
        // For bounds of 1080 by 1920 this is sqrt(1166400 + 3686400), about 2202, which gives a
        // row gap of 440 px below.
        int diagonal = (int) Math.sqrt(width * width + height * height);
        // 设置画笔
        mPaint.setColor(mTextColor);
        // The size is treated as sp and converted on every draw, so a change of the system font
        // scale shows up on the next redraw.
        mPaint.setTextSize(convertSpToPx(mTextSize));
        mPaint.setAntiAlias(true);
        // 计算每行文本的长度
        float textlen = mPaint.measureText(mText);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.save();
        // Rotation pivots 100 px left of and 200 px above the bottom-right corner of the bounds.
        canvas.rotate(mRotation, width - 100, height - 200); // 旋转画布
        int middle = 0;
        // 设置两行文本之间的间隔px
        int gap = diagonal / 5;
        // 同一行两个水印之间的间隔相对于水印长度的倍数
        double space = 2.1;
        // 满屏输出水印
        for (int positionY = gap; gap > 0 && textlen > 0 && positionY <= diagonal; positionY += gap) {
            // 根据行号是奇数或者偶数来调整水印的起始位置
            float positionX = -width + (middle++ % 2) * textlen;
            while (positionX < width) {
                // 画文字
                drawText(canvas, mText, positionX, positionY, mPaint, -65);
                // 调整x坐标，两个水印之间的间隔是水印本身的2.1倍，这样文字就不会重叠
                positionX += (textlen * space);
            }
        }
        // Restoring undoes the page-wide rotation so drawing after this drawable is not tilted.
        canvas.restore();
    }

    private void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.rotate(angle, x, y);
        }
        canvas.drawText(text, x, y, paint);
        if (angle != 0) {
            // The reverse rotation returns the canvas to the row's angle before the next label is
            // placed.
            canvas.rotate(-angle, x, y);
        }
    }

    private int convertSpToPx(float spValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 14 sp at scaledDensity 3
        // gives 42.5, which becomes 42.
        return (int) (spValue * Resources.getSystem().getDisplayMetrics().scaledDensity + 0.5f);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
