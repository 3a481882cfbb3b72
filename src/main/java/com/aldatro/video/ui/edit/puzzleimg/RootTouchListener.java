package com.aldatro.video.ui.edit.puzzleimg;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Touch listener of the drag container of the picture collage: a single tap selects what lies
 * under the finger (through GestureTapListener, which offsets the tap into preview coordinates);
 * the container still handles the gesture itself.
 */
class RootTouchListener implements View.OnTouchListener {
    final BasePuzzleImgActivity<?> activity;
    final RelativeLayout layout;
    private GestureDetector gestureDetector;

    RootTouchListener(BasePuzzleImgActivity<?> activity, RelativeLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(activity, new GestureTapListener(this));
        }
        gestureDetector.onTouchEvent(event);
        // The container's own handling (move, scale, rotate) still sees every event.
        v.onTouchEvent(event);
        return true;
    }
}
