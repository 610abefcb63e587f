/*
 * A span that fixes the text size in pixels.
 */
package net.dalbetro.android.util;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size of the spanned text, in pixels.
 */
public class ScaledSizeSpan extends MetricAffectingSpan {
    private final float size;

    public ScaledSizeSpan(float size) {
        this.size = size;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTextSize(size);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTextSize(size);
    }
}
