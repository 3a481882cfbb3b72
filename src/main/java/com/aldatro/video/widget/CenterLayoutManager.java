/*
 * Makes smooth scrolls in a RecyclerView end with the target item centred in the list. It does
 * this by handing startSmoothScroll a scroller that aligns the item's centre with the list's
 * centre and moves at its own speed of 100 ms per inch.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scroll brings the target item to the centre of the list.
 */
public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A negative position starts no scroll at all.
        if (position < 0) {
            return;
        }
        RecyclerView.SmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the move that puts the item's centre on the box's centre, whatever
            // snapPreference says; a box of 0..1000 and an item at 100..300 give 500 - 200 = 300.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Milliseconds per pixel, which is 100 ms per inch: at 400 dpi each pixel takes 0.25
            // ms, so 1000 px take about 250 ms.
            return 100f / displayMetrics.densityDpi;
        }
    }
}
