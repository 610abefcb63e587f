/*
 * A text view that, when text is selectable and link clicking is off, still fires a ClickableSpan
 * on a plain tap. It also swallows failures from touch and long-click handling instead of letting
 * them propagate. When either override catches an exception, it reports the event as handled.
 */
package net.dalbetro.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewEx extends AppCompatTextView {
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent pEvent) {
        try {
            // Super runs first so the selection already reflects this tap when it is read below.
            boolean callSuper = super.onTouchEvent(pEvent);
            if (
                    pEvent.getAction() == MotionEvent.ACTION_UP &&
                    isFocused() &&
                    !getLinksClickable() &&
                    isTextSelectable()
            ) {
                int start = getSelectionStart();
                int end = getSelectionEnd();
                if(start >= 0 && start == end) { // a tap without a selection range
                    CharSequence text = getText();
                    if(text instanceof Spannable) {
                        // Because start equals end, the query covers only the tapped offset, and
                        // only the first span found is clicked.
                        ClickableSpan[] linkSpans = ((Spannable)text).getSpans(start, end,
                                ClickableSpan.class);
                        if(linkSpans.length > 0) {
                            linkSpans[0].onClick(this);
                        }
                    }
                }
            }
            return callSuper;
        } catch (Exception e) {
            // Any exception during touch handling is dropped and the event is reported as
            // consumed.
            return true;
        }
    }

    public TextViewEx(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean performLongClick() {
        try {
            return super.performLongClick();
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
