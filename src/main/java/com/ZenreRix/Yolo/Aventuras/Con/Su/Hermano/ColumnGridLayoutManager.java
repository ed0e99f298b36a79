package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// A grid layout manager that adjusts its number of columns
// to the width of the attached RecyclerView
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Shadows GridLayoutManager's own span count; it is kept in step by setSpanCount, which
     * reaches it only through this override.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A strong reference, held only until the first global layout, when the listener removes
         * itself.
         */
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // When view is attached, store a reference to it so it can later be checked for size.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // The shadow field stays 0 until the super constructor calls the overridden setSpanCount;
        // if that call did not happen, calculateSpanCount would divide by zero on a large screen.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Remove the reference again so that it won't leak and won't be used when recycler view is no longer attached.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // View has already been detached. Nothing to do.
            return initialSpanCount;
        }

        // Before the first layout the width is 0, so the current count is kept and the calculation
        // runs again once a layout has happened.
        if (recyclerView.getWidth() == 0) {
            // Add a listener so that next time the layout manager is populated we can do some calculations based on its width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ColumnLayoutListener(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int maxScreenDim = ScreenUtils.getMaxScreenDimension(context);
            // The target cell width is the longest screen side divided by the base count. Example:
            // 1920 / 3 = 640 px.
            int cellSize = maxScreenDim / initialSpanCount;
            int maxColumns = 9;

            int variance = Integer.MAX_VALUE;
            int leastVariedColumns = initialSpanCount;
            int previousVariance = variance;
            // This tries up to 9 column counts, starting at one column, and picks the one
            // whose card width is nearest the target. Example: a width of 1200 and a target of 640
            // give 600 (difference 40) for 2 columns and 400 (difference 240) for 3, so the answer
            // is 2.
            for (int i = 0; i < maxColumns; ++i) {
                int columns = 1 + i;

                int cardWidth = recyclerWidth / columns;
                variance = Math.abs(cardWidth - cellSize);
                // Equal differences neither update the best count nor stop the search.
                if (variance < previousVariance) {
                    leastVariedColumns = columns;
                    previousVariance = variance;
                } else if (variance > previousVariance) {
                    // each time we increment columns the variance will first decrease and then increase
                    return leastVariedColumns;
                }
            }

            return leastVariedColumns;
        } else {
            return initialSpanCount;
        }
    }
}
