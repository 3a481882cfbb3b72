/*
 * Gives each grid cell the same spacing on all four sides, except that the first column loses its
 * left inset and the last column its right inset. The column count comes from the RecyclerView's
 * layout manager when it is a GridLayoutManager, and is 1 otherwise.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Any layout manager that is not a grid counts as one column, so every item lands in column 0.
     */
    private int getSpanCount(RecyclerView parent) {
        int spanCount;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else {
            spanCount = 1;
        }
        return spanCount;
    }

    /**
     * Spaces every item evenly; the first column has no left inset and the last column no right inset.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int columnIndex = parent.getChildAdapterPosition(view);
        int spanCount = getSpanCount(parent);
        // Example: with 4 spans, adapter position 6 gives column 2 and keeps spacing on both
        // sides, while position 4 gives column 0 and loses its left inset.
        columnIndex = (columnIndex) % spanCount;

        outRect.left = spacing;
        outRect.right = spacing;
        outRect.top = spacing;
        outRect.bottom = spacing;

        // The else-if means that with a single span, column 0 is also the last column, but only
        // the left inset is removed and the right one stays.
        if (columnIndex == 0) {
            outRect.left = 0;
        } else if (columnIndex == spanCount - 1) {
            outRect.right = 0;
        }
    }
}
