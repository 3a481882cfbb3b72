/*
 * Sets a view back to full opacity when run; FuncTouchListener posts it with a delay after a
 * press.
 */
package com.aldatro.video.ui.other;

import android.view.View;

class ResetAlphaRunnable implements Runnable {
    final FuncTouchListener listener;
    final View view;

    ResetAlphaRunnable(FuncTouchListener funcTouchListener, View view) {
        this.listener = funcTouchListener;
        this.view = view;
    }

    public void run() {
        this.view.setAlpha(1.0f);
    }
}
