/*
 * An expandable list that pins the current group's header at the top while its children scroll,
 * and copies that header's height onto a sibling view with id externalStickyGroup. setAdapter
 * wraps the adapter in StickyGroupAdapter. Only when that sibling exists does it install scroll,
 * expand and collapse listeners and a data-set observer. Each scroll picks the group under the
 * first visible row, fetches and lays out its header view, and dispatchDraw paints it over the
 * list. A posted task then resizes the sibling to the header's bottom. Touches on the sibling are
 * forwarded to the list, and clicks on it toggle the pinned group.
 */
package net.dalbetro.android.util.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import net.dalbetro.android.mydiary.R;

public class StickyGroupExpandableListView extends ExpandableListView {
    /**
     * Width spec from the last onMeasure, reused so the pinned header is measured to the list's
     * width.
     */
    private int measuredWidthSpec;
    private StickyGroupAdapter wrappedAdapter;
    /**
     * Group under the first visible row, recomputed on each scroll; getPackedPositionGroup yields
     * -1 when the row maps to no position.
     */
    private int stickyGroupPosition;
    private View stickyHeaderView;
    private boolean stickyVisible;
    private boolean attachedToWindow = false;
    private DataSetObserver dataSetObserver;
    private Runnable pendingToggleRunnable;
    /**
     * Sibling view sized to match the pinned header and used as its touch target; null when the
     * parent is not a FrameLayout or has no such view.
     */
    private View externalStickyView;
    /**
     * Group whose view currently sits in stickyHeaderView. A value of -1 forces a fresh
     * getGroupView and measure on the next scroll, which is why expand, collapse and data changes
     * reset it.
     */
    private int lastMeasuredGroup = -1;
    /**
     * When set, a click on the sibling toggles after 125 ms, and further clicks during that wait
     * are ignored.
     */
    private boolean delayedClickEnabled = false;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With no adapter, no groups or no visible rows, the header is hidden and
            // updateStickyHeader is skipped by the short-circuit.
            boolean groupsVisible = wrappedAdapter != null &&
                    wrappedAdapter.getGroupCount() > 0 &&
                    visibleItemCount > 0;

            stickyVisible = groupsVisible && updateStickyHeader(firstVisibleItem);
            // Posted so the sibling is resized after the current scroll pass; the attached check
            // drops tasks that run after detach.
            post(new Runnable() {
                @Override
                public void run() {
                    if (attachedToWindow) {
                        updateExternalStickyHeight();
                    }
                }
            });
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
    };

    private final OnGroupExpandListener groupExpandListener = new OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            lastMeasuredGroup = -1;
        }
    };

    private final OnGroupCollapseListener groupCollapseListener = new OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            lastMeasuredGroup = -1;
        }
    };

    public StickyGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawStickyHeader(Canvas canvas) {
        if (stickyVisible && stickyHeaderView != null) {
            canvas.save();
            // Clipping to the list bounds keeps a header pushed up to a negative top from drawing
            // outside the list.
            canvas.clipRect(0,0, getWidth(), getHeight());
            drawChild(canvas, stickyHeaderView, getDrawingTime());
            canvas.restore();
        }
    }

    private void toggleStickyGroup() {
        if (attachedToWindow &&
                wrappedAdapter != null &&
                stickyGroupPosition >= 0 &&
                stickyGroupPosition < wrappedAdapter.getGroupCount())
        {
            // A zero-distance smooth scroll stops any running fling before the group changes
            // state.
            smoothScrollBy(0, 0); // Let the list view stop animations

            if (isGroupExpanded(stickyGroupPosition)) {
                collapseGroup(stickyGroupPosition);
            } else {
                expandGroup(stickyGroupPosition);
            }

            // Brings the toggled group's header to the top of the list.
            setSelectedGroup(stickyGroupPosition);
        }
    }

    private View findExternalStickyView() {
        ViewParent parent = getParent();
        // Only a FrameLayout parent is searched, matching the FrameLayout.LayoutParams cast in
        // updateExternalStickyHeight.
        return parent instanceof FrameLayout ?
                ((FrameLayout)parent).findViewById(R.id.externalStickyGroup) :
                null;
    }

    private boolean setupExternalStickyView() {
        externalStickyView = findExternalStickyView();
        boolean stickyReallyExists = externalStickyView != null;
        if (stickyReallyExists) {
            externalStickyView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The list gets a copy, so its handling cannot alter the original event.
                    // Returning false lets the sibling process the event too, which is what lets
                    // its click listener fire.
                    MotionEvent clone = MotionEvent.obtain(event);
                    onTouchEvent(clone);
                    clone.recycle();
                    return false;
                }
            });

            externalStickyView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delayedClickEnabled) {
                        // At most one toggle is queued; clearing the field after it runs lets the
                        // next click queue again.
                        if (pendingToggleRunnable == null) {
                            pendingToggleRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    toggleStickyGroup();
                                    pendingToggleRunnable = null;
                                }
                            };

                            postDelayed(pendingToggleRunnable, 125L);
                        }
                    } else {
                        toggleStickyGroup();
                    }
                }
            });
        }

        return stickyReallyExists;
    }

    /**
     * The real header counts as covering the overlay when its row is on screen with its top at or
     * below the list's top edge. For example, with firstVisibleItem 10 and the group at flat
     * position 10, child 0 with top 0 means covered, but top -5 means it is partly scrolled off
     * and the overlay is needed.
     */
    private boolean isStickyHeaderCovered(int firstVisibleItem) {
        int stickyGroupFlatPosition = getFlatListPosition(
                getPackedPositionForGroup(stickyGroupPosition)
        );
        int visibleStickyGroupPosition = stickyGroupFlatPosition - firstVisibleItem;
        return visibleStickyGroupPosition >= 0 &&
                visibleStickyGroupPosition < getChildCount() &&
                getChildAt(visibleStickyGroupPosition).getTop() >= 0;
    }

    private void registerAdapterObserver() {
        // dataSetObserver doubles as the registered flag, so the observer is added at most once
        // per wrapper.
        if (wrappedAdapter != null && dataSetObserver == null) {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // A data change hides the header until the next scroll and forces the header
                    // view to be fetched again.
                    stickyVisible = false;
                    lastMeasuredGroup = -1;
                }

                @Override
                public void onInvalidated() {
                    stickyVisible = false;
                }
            };

            wrappedAdapter.registerDataSetObserver(dataSetObserver);
        }
    }

    private void unregisterAdapterObserver() {
        if (wrappedAdapter != null && dataSetObserver != null) {
            wrappedAdapter.unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;
        }
    }

    private void updateExternalStickyHeight() {
        if (externalStickyView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) externalStickyView.getLayoutParams();
            if (params != null) {
                int maxHeight = 0;
                // The height is 0 when the list is not visible or no header is pinned; otherwise
                // it is the header's bottom. For example, a 60 px header pushed up by 20 px gives
                // 40.
                if (getVisibility() == View.VISIBLE) {
                    if (stickyVisible && stickyHeaderView != null) {
                        maxHeight = stickyHeaderView.getBottom();
                    }
                }

                // Requests layout only when the height actually changes, not on every scroll.
                if (params.height != maxHeight) {
                    params.height = maxHeight;
                    externalStickyView.requestLayout();
                }
            }
        }
    }

    private boolean updateStickyHeader(int firstVisibleItem) {
        boolean stickyGroupVisible = false;
        boolean viewCreated = false;

        long packedPosition = getExpandableListPosition(firstVisibleItem);
        stickyGroupPosition = getPackedPositionGroup(packedPosition);
        // Groups with no children get no pinned header, and neither does a group whose own header
        // row is fully on screen.
        if (stickyGroupPosition >= 0 &&
                wrappedAdapter != null &&
                wrappedAdapter.getChildrenCount(stickyGroupPosition) != 0 &&
                !isStickyHeaderCovered(firstVisibleItem)
        ) {
            // The previous header view is passed back as the convertView. It is fetched again only
            // when the group differs from the one last measured.
            if (
                    stickyHeaderView == null || lastMeasuredGroup != stickyGroupPosition
            ) {
                stickyHeaderView = wrappedAdapter.getGroupView(stickyGroupPosition,
                        wrappedAdapter.isExpanded(stickyGroupPosition), stickyHeaderView, this);
                viewCreated = true;
                lastMeasuredGroup = stickyGroupPosition;
            }

            AbsListView.LayoutParams params = (AbsListView.LayoutParams) stickyHeaderView.getLayoutParams();

            // A header view without AbsListView layout params cannot be measured here, so it is
            // not pinned.
            if (params == null) {
                return false;
            }

            if (viewCreated) {
                // The width follows the params against the list's width spec with no padding. The
                // height is exact when the params give a positive value; otherwise the view takes
                // its natural height.
                int widthSpec = ViewGroup.getChildMeasureSpec(measuredWidthSpec,
                        0, params.width);

                int heightSpec;
                if (params.height > 0) {
                    heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
                } else {
                    heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                }

                stickyHeaderView.measure(widthSpec, heightSpec);
            }

            stickyGroupVisible = true;

            int topMargin = 0;

            // The next group's header pushes the pinned one up. With a 60 px header, a 2 px
            // divider and the next header's top at 40, topMargin is 40 - 62 = -22. Once that top
            // reaches 0 or less, the header is hidden instead.
            int nextGroupPositionFlatPosition = getFlatListPosition(
                    getPackedPositionForGroup(stickyGroupPosition + 1));
            int nextGroupVisiblePosition = nextGroupPositionFlatPosition - firstVisibleItem;

            if (nextGroupVisiblePosition >= 0 &&
                    nextGroupVisiblePosition < getChildCount())
            {
                View nextGroupHeader = getChildAt(nextGroupVisiblePosition);
                if (nextGroupHeader != null) {
                    int nextGroupCoord = nextGroupHeader.getTop();
                    if (nextGroupCoord <= 0) {
                        return false;
                    } else if (nextGroupCoord < (stickyHeaderView
                            .getMeasuredHeight() + getDividerHeight()))
                    {
                        topMargin = nextGroupCoord - (stickyHeaderView
                                .getMeasuredHeight() + getDividerHeight());
                    }
                }
            }

            stickyHeaderView.layout(0, topMargin, stickyHeaderView
                            .getMeasuredWidth(),
                    stickyHeaderView.getMeasuredHeight() + topMargin);
        }

        return stickyGroupVisible;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the pinned header overlays them.
        super.dispatchDraw(canvas);
        drawStickyHeader(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        // Re-registers after a detach and reattach, but only when the sibling view exists,
        // matching setAdapter.
        if (externalStickyView != null) {
            registerAdapterObserver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared first so posted height updates that run after detach do nothing.
        attachedToWindow = false;

        if (pendingToggleRunnable != null) {
            removeCallbacks(pendingToggleRunnable);
        }

        unregisterAdapterObserver();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidthSpec = widthMeasureSpec;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Detaches from the previous wrapper before it is replaced; each call creates a new
        // wrapper.
        unregisterAdapterObserver();
        wrappedAdapter = new StickyGroupAdapter(adapter);
        super.setAdapter(wrappedAdapter);

        // Without the sibling view, none of these listeners are installed, so no header is pinned.
        // When the sibling exists, these calls replace any scroll, expand or collapse listeners
        // set earlier.
        if (setupExternalStickyView()) {
            registerAdapterObserver();
            setOnScrollListener(scrollListener);
            setOnGroupExpandListener(groupExpandListener);
            setOnGroupCollapseListener(groupCollapseListener);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Going GONE shrinks the sibling to 0 at once; other visibility changes take effect on the
        // next scroll.
        if (visibility == GONE) {
            updateExternalStickyHeight();
        }
    }

    /**
     * Affects later clicks on the sibling only, and nothing here turns it back off.
     */
    public void enableDelayedClick() {
        delayedClickEnabled = true;
    }
}
