package com.base.basemodule.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Click and touch hooks of the base activities and fragments.
 */
public interface ViewClickHandler {
    void onViewClick(View view);

    /** Touch hook; true consumes the event. */
    default boolean handleViewTouch(View view, MotionEvent event) {
        return false;
    }
}
