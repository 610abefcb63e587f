/*
 * Wraps text in a span that paints its whole length with a transparent foreground, so the text
 * keeps its layout space but cannot be seen.
 */
package net.dalbetro.android.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class SpanUtils {

    public static CharSequence makeTransparentSpan(CharSequence text) {
        Spannable span = new SpannableString(text);
        // The exclusive-exclusive flags keep text inserted later at either edge from turning
        // transparent.
        span.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
