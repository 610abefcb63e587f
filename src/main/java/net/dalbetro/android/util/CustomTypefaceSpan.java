/*
 * A text span that applies a given Typeface in both the draw and the measure pass, so measured
 * width matches what is drawn. When the paint's current style asks for bold or italic that the new
 * typeface lacks, the span fakes them with synthetic bold and a -0.25 horizontal skew.
 */
package net.dalbetro.android.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface(TextPaint textPaint) {
        Typeface oldTypeface = textPaint.getTypeface();
        int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        // Keeps only the styles the new typeface does not provide. For example, an old BOLD_ITALIC
        // (3) over an ITALIC (2) typeface gives 3 & ~2 = 1, so only bold is faked.
        int fakeStyle = oldStyle & ~typeface.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            textPaint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            textPaint.setTextSkewX(-0.25f);
        }
        textPaint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        applyTypeface(textPaint);
    }
}
