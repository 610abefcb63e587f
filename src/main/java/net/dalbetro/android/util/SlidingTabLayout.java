/*
 * Keeps one TextView per page inside the strip and links the tabs both ways to the ViewPager. A
 * click sets the pager's item. The pager's listener marks the selected tab and, while scrolling,
 * moves the strip's indicator and the scroll position. setViewPager builds the tabs from the
 * adapter at that moment, so the adapter and distributeEvenly must be set before it is called.
 */
package net.dalbetro.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, with the SlidingTabStrip's indicator under the
 * current page. Tapping a tab shows its page; scrolling the pager moves the indicator.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Maps a page position to an indicator color.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final SlidingTabStrip tabStrip;
	private boolean distributeEvenly;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport lets the strip stretch to the full width when its tabs are narrower, which
		// even distribution needs.
		setFillViewport(true);
		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager viewPager) {
		// Old tabs go first, so a second call or a null pager leaves no stale tabs.
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(new PageListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = viewPager.getAdapter();
		// 16 dp in pixels, for example 32 at density 2.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		// A pager without an adapter yields no tabs.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(adapter.getPageTitle(i));
			// Copied to a final local so each click listener keeps its own index.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			if (distributeEvenly) {
				// Width 0 with weight 1 splits the strip's width equally between the tabs.
				tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			} else {
				tabStrip.addView(tab);
			}
			// Marks only the pager's current page at build time; later changes come from
			// onPageSelected.
			tab.setSelected(i == viewPager.getCurrentItem());
		}
	}

	private void scrollToTab(int position, float positionOffset) {
		View selectedTab = tabStrip.getChildAt(position);
		if (selectedTab != null) {
			// Scrolls so that the tab's left edge plus the scrolled fraction of its width sits at
			// the view's left. Left 300, width 200 and offset 0.5 give 400.
			scrollTo(selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth()), 0);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Skips positions past the built tabs, such as pages added after setViewPager.
			if (position < tabStrip.getChildCount()) {
				tabStrip.onViewPagerPageChanged(position, positionOffset);
				scrollToTab(position, positionOffset);
			}
		}

		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(i == position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
