/*
 * Converts a single tap on the drag container into a selection, offsetting it into preview
 * coordinates for RootTouchListener's activity.
 */
package com.aldatro.video.ui.edit.puzzleimg;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
    final RootTouchListener rootListener;

    GestureTapListener(RootTouchListener rootTouchListener) {
        this.rootListener = rootTouchListener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Takes half the height difference as the vertical offset, assuming liveWindow is centred;
        // 1200 and 1000 give 100.
        int height = rootListener.activity.rlDragParent.getHeight()-rootListener.activity.liveWindow.getHeight();
        BasePuzzleImgActivity.tapAt(rootListener.activity, e, rootListener.layout.getLeft() - rootListener.activity.rlDragParent.getLeft(),height/2);
        return super.onSingleTapUp(e);
    }
}
