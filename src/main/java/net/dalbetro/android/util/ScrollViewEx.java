/*
 * Scroll view that can be told to stop scrolling when a child takes focus or asks to be shown on
 * screen. Once suppressFocusScroll is called, nothing in this class turns it back on.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {
    private boolean focusScrollSuppressed = false;

    public ScrollViewEx(Context context) {
        super(context);
    }

    public ScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void suppressFocusScroll() {
        focusScrollSuppressed = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // While suppressed, the whole ScrollView handling of the newly focused child is skipped,
        // not only the scroll.
        if (!focusScrollSuppressed) {
            super.requestChildFocus(child, focused);
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child,
                                                 Rect rectangle, boolean immediate) {
        if (focusScrollSuppressed) {
            // Reports the request as handled without moving, so the scroll position stays where it
            // is.
            return true;
        } else {
            return super.requestChildRectangleOnScreen(
                    child, rectangle, immediate);
        }
    }
}
