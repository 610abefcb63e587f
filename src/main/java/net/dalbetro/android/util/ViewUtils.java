/*
 * View helpers for measuring, keeping ExpandableListView state across a Bundle, keyboard control,
 * text and span checks, and inflation or resource calls that retry or swallow failures.
 * saveExpandedState and restoreExpandedState share three Bundle keys, so restore must read a
 * Bundle written by save. Two helpers reach framework or support-library fields through
 * reflection.
 */
package net.dalbetro.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.apache.commons.lang3.reflect.FieldUtils;

public final class ViewUtils {

    /**
     * UNSPECIFIED in both directions gives the view's natural size with no parent limit. The call
     * overwrites the view's current measured size.
     */
    public static int measureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * Uses reflection to check whether View declares the field mAttachInfo on this runtime, and
     * returns false if it does not.
     */
    public static boolean hasAttachInfoField() {
        try {
            View.class.getDeclaredField("mAttachInfo");
            return true;
        } catch (NoSuchFieldException ignored) {
        }
        return false;
    }

    /**
     * Stores one expanded flag per group, the first visible flat position and that row's top
     * offset in pixels. The view must have an adapter set.
     */
    public static void saveExpandedState(Bundle output, ExpandableListView view) {
        int groupCount = view.getExpandableListAdapter().getGroupCount();
        boolean[] expandedGroups = new boolean[groupCount];
        for (int i = 0; i < groupCount; i++) {
            expandedGroups[i] = view.isGroupExpanded(i);
        }
        output.putBooleanArray("expandedGroups", expandedGroups);
        output.putInt("firstVisiblePosition", view.getFirstVisiblePosition());
        View firstSubview = view.getChildAt(0);
        // With no child views laid out yet, the top offset is saved as 0.
        output.putInt("firstItemTop", (firstSubview != null) ? firstSubview.getTop() : 0);
    }

    /**
     * Groups are expanded before scrolling, so the saved flat position points at the same rows it
     * did when saved.
     */
    public static void restoreExpandedState(Bundle input, ExpandableListView view) {
        boolean[] expandedGroups = input.getBooleanArray("expandedGroups");
        if (expandedGroups != null) {
            for (int i = 0; i < expandedGroups.length; i++) {
                if (expandedGroups[i]) {
                    view.expandGroup(i);
                }
            }
        }
        int firstVisiblePosition = input.getInt("firstVisiblePosition", -1);
        int firstItemTop = input.getInt("firstItemTop", -1);
        // A missing key reads as -1, and both keys must be present for the scroll to be restored.
        // A saved top of exactly -1 pixel also skips the scroll.
        if ((firstVisiblePosition != -1) && (firstItemTop != -1)) {
            view.setSelectionFromTop(firstVisiblePosition, firstItemTop);
        }
    }

    /**
     * Writes false into DrawerLayout's static field SET_DRAWER_SHADOW_FROM_ELEVATION, forcing
     * access through reflection. Because the field is static, the change applies to the whole
     * process. Any failure leaves it as it was.
     */
    public static void disableDrawerShadow() {
        try {
            FieldUtils.writeStaticField(
                    DrawerLayout.class,
                    "SET_DRAWER_SHADOW_FROM_ELEVATION",
                    Boolean.valueOf(false),
                    true);
        } catch (Exception ignored) {
        }
    }

    /**
     * The focused view supplies the window token. With no focused view, nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            hideSoftInput(activity, currentFocus);
        }
    }

    @SuppressWarnings("unused")
    public static void showKeyboard(Activity activity) {
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            showSoftInput(activity, currentFocus);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly opened it.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * The selection is set to the text's length, which puts the cursor after the last character.
     * The text must not be null.
     */
    public static void setTextAndMoveCursorToEnd(EditText view, String text) {
        view.setText(text);
        view.setSelection(text.length());
    }

    /**
     * Only the last laid-out line is checked for an ellipsis. Before layout, getLayout is null and
     * the result is false.
     */
    public static boolean isEllipsized(TextView view) {
        boolean result = false;
        final Layout layout = view.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Restyles the current hint over its full length with the typeface from
     * Fonts.getHintTypeface() at 85% size. A null hint makes toString throw.
     */
    public static void applyHintStyle(EditText view) {
        String s = view.getHint().toString();
        SpannableString s2 = new SpannableString(s);
        s2.setSpan(new CustomTypefaceSpan(Fonts.getHintTypeface()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s2.setSpan(new RelativeSizeSpan(0.85f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHint(s2);
    }

    /**
     * Only Spannable text is searched, so plain String text gives false even if it looks like a
     * link.
     */
    public static boolean hasClickableSpans(TextView view) {
        boolean result = false;
        if (view.getText() instanceof Spannable) {
            ClickableSpan[] spans = ((Spannable)view.getText())
                    .getSpans(0, view.length(), ClickableSpan.class);
            if (spans != null && spans.length > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Retries the inflation once after an InflateException. If the second attempt also fails, the
     * exception reaches the caller.
     */
    public static View inflateSafely(LayoutInflater inflater, int resource, ViewGroup root, boolean attachToRoot) {

        View result;
        try {
            result = inflater.inflate(resource, root, attachToRoot);
        } catch (InflateException ignored) {
            result = inflater.inflate(resource, root, attachToRoot);
        }

        return result;
    }

    /**
     * Any resource failure, such as an unknown id, leaves the current image unchanged instead of
     * throwing.
     */
    public static void setImageResourceSafely(ImageView imageView, Context context, int resId) {
        try {
            Resources resources = context.getResources();
            if (resources != null) {
                Drawable drawable = resources.getDrawable(resId);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
