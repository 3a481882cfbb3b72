/*
 * Dims a tool cell to half opacity while it is pressed and restores full opacity on release or
 * cancel.
 */
package com.aldatro.video.ui.other;

import android.view.MotionEvent;
import android.view.View;

import util.MainHandler;

class FuncTouchListener implements View.OnTouchListener {
    final FuncAdapter adapter;

    FuncTouchListener(FuncAdapter funcAdapter) {
        this.adapter = funcAdapter;
    }

    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // The codes are the MotionEvent values 0 ACTION_DOWN, 1 ACTION_UP and 3 ACTION_CANCEL.
        if (action != 0) {
            if (action == 1 || action == 3) {
                v.setAlpha(1.0f);
            }
        } else {
            v.setAlpha(0.5f);
            // For a view with no id (View.NO_ID, -1), full opacity is also restored 500 ms later
            // on the main thread.
            if (v.getId() == -1) {
                MainHandler.getInstance().postOnMainDelayed(new ResetAlphaRunnable(this, v), 500L);
            }
        }
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        return false;
    }
}
