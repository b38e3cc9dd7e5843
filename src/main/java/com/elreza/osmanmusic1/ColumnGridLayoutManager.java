/*
 * A GridLayoutManager that, when adaptive columns are on, raises the requested span count so each
 * column in the RecyclerView's actual width stays close to the width those columns would have
 * across the full screen. setSpanCount records the requested count, and attaching to a
 * RecyclerView recomputes from it. If the view is not yet measured, a one-shot global-layout
 * listener recomputes once it is. The view is held weakly and cleared on detach.
 */
package com.elreza.osmanmusic1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: screen 1080 and spanCount 3 give a reference width of 360; for a 1800-wide view the
     * diffs for 3, 4, 5 and 6 columns are 240, 90, 0 and 60, so the rise at 6 returns 5.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {
            // A zero width means no layout has happened yet, so the requested count is returned
            // unchanged and recomputed after layout.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                Context ctx = recyclerView.getContext();
                if (ScreenUtils.useAdaptiveColumns(ctx)) {
                    int workingSpanCount;
                    int width = recyclerView.getWidth();
                    int screenWidth = ScreenUtils.getScreenWidth(ctx);
                    int columnWidth = screenWidth / spanCount;

                    // Try up to nine more columns and keep the count whose column width is closest to the reference
                    int leastDiff = Integer.MAX_VALUE, minSpanCount = spanCount, prevDiff = Integer.MAX_VALUE;
                    for (int i = 0; i < 9; i++) {
                        workingSpanCount = spanCount + i;
                        int diff = Math.abs((width / workingSpanCount) - columnWidth);
                        if (diff < leastDiff) {
                            leastDiff = diff;
                            minSpanCount = workingSpanCount;
                        } else if (diff > prevDiff) {
                            return minSpanCount;
                        }

                        prevDiff = diff;
                    }

                    spanCount = minSpanCount;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The argument is recorded as requestedSpanCount, the base of every recomputation, which
        // sets its result through super.setSpanCount so the base stays.
        this.requestedSpanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            super();

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes the listener run once; releases before Jelly Bean only
            // have the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through super.setSpanCount so the computed count does not replace
            // requestedSpanCount.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.requestedSpanCount));
        }
    }
}
