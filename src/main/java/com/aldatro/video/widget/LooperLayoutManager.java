/*
 * Lays out RecyclerView items in one horizontal row, left to right from x 0, and scrolls them as
 * an endless ring. Each horizontal scroll first adds items at the edge it moves towards, wrapping
 * positions modulo the item count. It then shifts all children and recycles those lying fully
 * outside the view. The whole scroll distance is always consumed, so scrolling never stops at an
 * end.
 */
package com.aldatro.video.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal layout manager that lays the items out in an endless loop: scrolling past the last
 * item continues with the first one.
 */
public class LooperLayoutManager extends RecyclerView.LayoutManager {

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Nothing is laid out when there are no items or during the pre-layout pass.
        if (getItemCount() <= 0 || state.isPreLayout()) {
            return;
        }
        detachAndScrapAttachedViews(recycler);
        int left = 0;
        // Adds items from position 0 until one reaches past the right edge or every item has been
        // used once.
        for (int i = 0; i < getItemCount() && left <= getWidth(); i++) {
            left += layoutItem(recycler, i, left, true);
        }
    }

    /**
     * Places the item after edge when appending and before it when prepending, top-aligned at y 0,
     * and returns its width.
     */
    private int layoutItem(RecyclerView.Recycler recycler, int position, int edge, boolean append) {
        View view = recycler.getViewForPosition(position);
        if (append) {
            addView(view);
        } else {
            addView(view, 0);
        }
        measureChildWithMargins(view, 0, 0);
        int width = getDecoratedMeasuredWidth(view);
        int height = getDecoratedMeasuredHeight(view);
        if (append) {
            layoutDecorated(view, edge, 0, edge + width, height);
        } else {
            layoutDecorated(view, edge - width, 0, edge, height);
        }
        return width;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        fill(dx, recycler);
        offsetChildrenHorizontal(-dx);
        recycle(recycler);
        return dx;
    }

    private void fill(int dx, RecyclerView.Recycler recycler) {
        int count = getItemCount();
        if (dx > 0) {
            while (true) {
                View last = getChildAt(getChildCount() - 1);
                int right = getDecoratedRight(last);
                // Stops once the last child's right edge is still past the view's right edge after
                // the shift: right 1100, dx 50 and width 1000 give 1050 > 1000.
                if (right - dx > getWidth()) {
                    break;
                }
                // Wraps from the last position back to 0.
                int next = (getPosition(last) + 1) % count;
                // A zero-width item would never fill the gap, so filling stops there instead of
                // looping forever.
                if (layoutItem(recycler, next, right, true) <= 0) {
                    break;
                }
            }
        } else if (dx < 0) {
            while (true) {
                View first = getChildAt(0);
                int left = getDecoratedLeft(first);
                if (left - dx < 0) {
                    break;
                }
                // Adding count keeps the result non-negative, so the position before 0 is count -
                // 1.
                int prev = (getPosition(first) - 1 + count) % count;
                if (layoutItem(recycler, prev, left, false) <= 0) {
                    break;
                }
            }
        }
    }

    private void recycle(RecyclerView.Recycler recycler) {
        // Walks from the end so that removing a child does not shift the indexes still to be
        // visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getDecoratedRight(child) < 0 || getDecoratedLeft(child) > getWidth()) {
                removeAndRecycleView(child, recycler);
            }
        }
    }
}
