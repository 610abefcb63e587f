/*
 * A settings row that shows a colour swatch in its widget area: setColor stores an ARGB int and
 * calls notifyChanged so the list rebinds the row, and onBindView then fills the swatch background
 * with that colour and pads the root frame on the right by rightPadding dp.
 */
package net.dalbetro.android.mydiary.controller.settings.appearance;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.util.Dimens;

public class ColorPickerPreference extends Preference {
    /**
     * Right padding in dp, converted to pixels with Dimens.dpToPx at bind time; the default 0
     * means no padding.
     */
    private int rightPadding;
    private int color;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation from XML goes through this constructor, which installs the layout holding
        // flRoot and ivSwatch.
        setWidgetLayoutResource(R.layout.preference_widget_color_picker);
    }

    public void setColor(int color) {
        this.color = color;
        notifyChanged();
    }

    public void setRightPadding(int padding) {
        rightPadding = padding;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        FrameLayout rootFrameLayout = (FrameLayout) view.findViewById(R.id.flRoot);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivSwatch);

        // The null checks let binding go on when the row's view does not contain these ids.
        if (rootFrameLayout != null) {
            rootFrameLayout.setPadding(0, 0, (int) Dimens.dpToPx(getContext(), rightPadding), 0);
        }

        if (imageView != null) {
            // The swatch keeps the shape its background drawable has in the layout; only its fill
            // colour is replaced.
            GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
            drawable.setColor(color);
        }
    }
}
