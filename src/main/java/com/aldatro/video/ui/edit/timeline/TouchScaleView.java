/*
 * Feeds every touch to a ScaleGestureDetector, both while intercepting and while handling. It
 * takes the gesture from its children once two fingers are down or a pinch is in progress. The
 * scaling flag is set in onScaleBegin and cleared in onScaleEnd or on lift or cancel. onScale
 * passes each step's factor to the listener.
 */
package com.aldatro.video.ui.edit.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Container of a timeline that turns two-finger pinches into zoom steps: each step reports the
 * scale factor since the previous one. One-finger gestures go to the children as usual.
 */
public class TouchScaleView extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector scaleDetector;
    private ScaleListener scaleListener;
    /**
     * True while the detector reports a pinch, so interception stays on during it.
     */
    private boolean scaling;

    public interface ScaleListener {
        void onScale(float scale);

        default void onScaleBegin() {
        }
    }

    public interface TouchScaleListener extends ScaleListener {
        default void onScaleStart() {
        }
    }

    public TouchScaleView(Context context) {
        this(context, null);
    }

    public TouchScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setTouchScaleListener(ScaleListener listener) {
        this.scaleListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true takes the gesture over from the children, which then receive
        // ACTION_CANCEL.
        return event.getPointerCount() >= 2 || scaling;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception, events arrive here instead of onInterceptTouchEvent, so the detector
        // must also be fed here to keep tracking the pinch.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Clears the flag at the end of the gesture, so the next gesture starts with interception
        // off.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scaling = false;
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (scaleListener != null) {
            // The factor is relative to the previous step: 1.05 then 1.04 means about 1.092
            // overall, so the listener has to multiply steps to get a total.
            scaleListener.onScale(detector.getScaleFactor());
        }
        // Returning true makes the detector measure the next factor from this step.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scaling = true;
        // A TouchScaleListener gets onScaleStart before onScaleBegin.
        if (scaleListener instanceof TouchScaleListener) {
            ((TouchScaleListener) scaleListener).onScaleStart();
        }
        if (scaleListener != null) {
            scaleListener.onScaleBegin();
        }
        // Accepting the pinch is what lets onScale calls follow.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
    }
}
