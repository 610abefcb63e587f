/*
 * Horizontal tab row that draws a colored indicator under the selected tab and a bottom border
 * across the full width. A view pager calls onViewPagerPageChanged with the page and swipe
 * fraction. onDraw then slides the indicator's edges and blends its color between the current and
 * the next tab by that fraction. Colors come from a custom TabColorizer when one is set, otherwise
 * from the built-in list of colors.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
	private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] indicatorColors;

		@Override
		public final int getIndicatorColor(int i) {
			// Indexes wrap around the list; for example, with 3 colors, tab 4 gets color 1.
			return indicatorColors[i % indicatorColors.length];
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
		}
	}

	private static int withAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Weights color1 by ratio and color2 by 1 - ratio per channel; alpha is dropped. For example,
	 * red (255,0,0) and blue (0,0,255) at 0.25 give (63,0,191).
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	private final int bottomBorderThickness;
	private final Paint bottomBorderPaint;

	private final int indicatorThickness;
	private final Paint indicatorPaint;

	private final int defaultBottomBorderColor;

	private final DefaultTabColorizer defaultTabColorizer;

	private SlidingTabLayout.TabColorizer tabColorizer;

	private int selectedPosition;
	private float selectionOffset;

	SlidingTabStrip(Context context) {
		this(context, null);
	}

	SlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so this is needed for the indicator and border to
		// be painted.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		// The theme's foreground color, with a reduced alpha, becomes the bottom border color.
		final int themeForegroundColor = outValue.data;

		defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

		defaultTabColorizer = new DefaultTabColorizer();
		defaultTabColorizer.setIndicatorColors(0xFF33B5E5);

		bottomBorderThickness = (int) (0 * density);
		bottomBorderPaint = new Paint();
		bottomBorderPaint.setColor(defaultBottomBorderColor);

		indicatorThickness = (int) (3 * density);
		indicatorPaint = new Paint();
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		invalidate();
	}

	/**
	 * Clears any custom colorizer so these colors take effect.
	 */
	void setIndicatorColors(int... colors) {
		tabColorizer = null;
		defaultTabColorizer.setIndicatorColors(colors);
		invalidate();
	}

	/**
	 * Stores the pager position and the fraction (0 to 1) scrolled toward the next page, then
	 * redraws.
	 */
	void onViewPagerPageChanged(int position, float positionOffset) {
		selectedPosition = position;
		selectionOffset = positionOffset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight(); 
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tc = tabColorizer != null ? tabColorizer : defaultTabColorizer;

		if (childCount > 0) {
			// Assumes selectedPosition is a valid child index while there are children.
			final View selectedTitle = getChildAt(selectedPosition);

			int left = selectedTitle.getLeft(); 
			int right = selectedTitle.getRight();

			int color = tc.getIndicatorColor(selectedPosition);

			// Interpolation happens only mid-swipe and when a next tab exists; on the last tab the
			// indicator stays put.
			if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tc.getIndicatorColor(selectedPosition + 1);

				if (color != nextColor) {
					color = blendColors(nextColor, color, selectionOffset);
				}

				final View nextTitle = getChildAt(selectedPosition + 1);
				// Edges move linearly toward the next tab. For example, with current left 0, next
				// left 200 and offset 0.25, left = 0.25 × 200 + 0.75 × 0 = 50.
				left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
			}

			indicatorPaint.setColor(color);

			// The indicator fills the bottom indicatorThickness pixels (3 dp) between the computed
			// edges.
			canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
		}

		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
	}
}
