package com.jalverel.ceramah.dasad.latif.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Responsive grid layout manager for use in a RecyclerView.
 * It adapts automatically the number of columns to unused whitespace on
 *  various screen/device orientations.
 */

@SuppressWarnings({"unused", "JavaDoc"})
public class ColumnGridLayoutManager extends GridLayoutManager {

    // basis of column count
    protected int columnCount;
    // Weak so the layout manager keeps no detached RecyclerView in memory; it is cleared on
    // detach.
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so the span count is recomputed once per scheduled layout, not
            // on every later layout pass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }

    // --------------------------------------------------
    // Public constructors
    // --------------------------------------------------

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // --------------------------------------------------
    // Instance methods
    // --------------------------------------------------

    /**
     * Computes the number of columns (span count) based on container width, screen dimensions and an adequate
     *  column width that helps prevent the appearance of unused white space in any
     *  screen or layout orientation. Returns the column count passed
     *  when the span count cannot be computed.
     *
     * @param defaultSpanCount base column count
     * @return the column count (grid span count) to be used
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final int retVal;
        final RecyclerView recyclerView = recyclerViewRef.get();

        // Without a view or before it has width the given count is returned; width 0 also
        // schedules a recompute after layout.
        if (recyclerView == null) {
            // no recyclerview attached, cannot compute anything
            return defaultSpanCount;

        } else if (recyclerView.getWidth() == 0) {
            // recyclerview has not been rendered yet, schedule a full process once layout is completed

            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            // up to that time, just use the given column count
            return defaultSpanCount;
        }

        // adapt the column count only when the screen check passes
        final Context context = recyclerView.getContext();
        if (ScreenUtils.canAdaptColumns(context)) {
            final int CYCLES = 9;
            int loopCount = 0;
            int recyclerViewWidth = recyclerView.getWidth();

            int optimalSpanCount = defaultSpanCount;
            // initial comparison value
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // difference should use real device width, not content view width
            int deviceWidth = ScreenUtils.getScreenWidth(context);
            // Column width the base count would give across the full screen; 1080 px with 3
            // columns gives 360.
            final int targetWidth = deviceWidth / defaultSpanCount;

            int spanCount;
            int diff;

            // attempts to determine best column count
            while (loopCount < CYCLES) {
                spanCount = defaultSpanCount + loopCount;
                diff = Math.abs(recyclerViewWidth/spanCount - targetWidth);

                if (diff < minDiff) {
                    minDiff = diff;
                    optimalSpanCount = spanCount;
                }
                else if (diff > lastDiff) break;

                loopCount++;
                lastDiff = diff;
            }
            retVal = optimalSpanCount;
        } else {
            retVal = defaultSpanCount;
        }

        return retVal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // store reference to recyclerview as it is needed for computing span count
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }
}
