/*
 * Moves the layout by its translation while one finger drags, and scales it about its centre while
 * two fingers pinch, clamped between MIN_SCALE and MAX_SCALE. The last finger position and finger
 * span are kept between events, so each move applies only the change since the previous one.
 */
package com.aldatro.video.widget.sign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Layout that the user can drag with one finger and scale with two, when moving is allowed.
 * Touches its children consume (a drawing view in draw mode) never move it. The scale is reported
 * so children can keep their on-screen sizes.
 */
public class MoveLayout extends RelativeLayout {
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 5f;
    private boolean canMove = true;
    private ScaleListener scaleListener;
    private float lastRawX, lastRawY, lastSpan;

    public interface ScaleListener {
        void onScale(float scale);
    }

    public MoveLayout(Context context) {
        this(context, null);
    }

    public MoveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public void setOnScaleCallback(ScaleListener listener) {
        this.scaleListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canMove) {
            // Not movable: plain layout handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, since local ones shift as the translation moves the
                // view.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starting span for the pinch.
                lastSpan = span(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    // lastSpan is 0 after a finger lifts, so the first move afterwards only
                    // records the span.
                    if (lastSpan > 0) {
                        // For example, scale 1 with the span going from 200 to 300 px gives 1.5;
                        // results are clamped to the 0.3 to 5 range.
                        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScaleX() * span / lastSpan));
                        setScaleX(scale);
                        setScaleY(scale);
                        if (scaleListener != null) {
                            scaleListener.onScale(scale);
                        }
                    }
                    lastSpan = span;
                } else {
                    // getRawX reads the first pointer.
                    setTranslationX(getTranslationX() + event.getRawX() - lastRawX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastRawY);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                // After a pinch, the finger that stays continues the drag: its raw position is the
                // first pointer's raw position plus the local distance scaled to the screen. At
                // scale 2, with the first pointer at raw 500 and local 100 and the kept pointer at
                // local 150, lastRawX becomes 600.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastRawX = event.getRawX() + (event.getX(keep) - event.getX()) * getScaleX();
                lastRawY = event.getRawY() + (event.getY(keep) - event.getY()) * getScaleY();
                return true;
            default:
                return true;
        }
    }

    private static float span(MotionEvent event) {
        // Distance between the first two pointers; callers use it only with two or more pointers
        // down.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
