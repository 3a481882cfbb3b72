/*
 * Turns raw touch events into drag, pinch-scale and rotate callbacks for an OnPipTouchListener.
 * onTouchEvent sends one-pointer events to handleSingleTouch and two-pointer events to
 * handleMultiTouch. It consumes nothing while no listener is set or while more than two pointers
 * are down. The two handlers share the multiTouchActive and rotating latches: once a second finger
 * joins, the remaining finger's single-pointer events are swallowed until the final UP, which
 * reports onGestureEnd instead of onRelease. An overlay view, when one is set, is shown on the
 * first DOWN and hidden on UP or CANCEL.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class TransformView extends RelativeLayout {

    private OnPipTouchListener pipTouchListener;

    /**
     * Sum of the straight-line raw distances between successive MOVE samples of a one-finger drag;
     * it goes back to 0 on UP.
     */
    private double totalMoved = 0;
    /**
     * Pointer spacing at the last baseline; each MOVE reports currentDistance / previousDistance
     * as the scale.
     */
    private double previousDistance;
    private double currentDistance;
    /**
     * Vector from pointer 1 to pointer 0 at the rotation baseline; it is set at POINTER_DOWN and
     * advanced only while rotating.
     */
    private final PointF previousPinch = new PointF();
    /**
     * Raw screen position of the previous one-finger sample; DOWN seeds it, so the first MOVE
     * gives a delta from the touch point.
     */
    private final PointF lastPoint;
    private final PointF currentPoint;
    private float rawX;
    private float rawY;
    /**
     * Latched true once a pinch turns more than 3 degrees; cleared by a fresh one-pointer DOWN or
     * by the UP that ends a pinch.
     */
    private boolean rotating = false;

    /**
     * True from the first two-pointer event until the final UP, so leftover one-finger events
     * don't turn into a sudden drag.
     */
    private boolean multiTouchActive = false;
    private View overlayView;
    public TransformView(Context context) {
        super(context);
        lastPoint = new PointF(0, 0);
        currentPoint = new PointF(0, 0);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastPoint = new PointF(0, 0);
        currentPoint = new PointF(0, 0);
    }

    public TransformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lastPoint = new PointF(0, 0);
        currentPoint = new PointF(0, 0);
    }

    private void handleSingleTouch(MotionEvent event) {
        if (multiTouchActive) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                multiTouchActive = false;
                rotating = false;
                if (pipTouchListener != null) {
                    pipTouchListener.onGestureEnd();
                }
            }
            return;
        }

        // Raw coordinates are screen-relative, so the deltas don't shift when this view itself is
        // moved or transformed.
        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(rawX, rawY);
                if (pipTouchListener != null) {
                    pipTouchListener.onPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a move from (0,0) to (3,4) adds 5 to the total.
                totalMoved += Math.sqrt(Math.pow(rawX - lastPoint.x, 2) + Math.pow(rawY - lastPoint.y, 2));
                currentPoint.set(rawX, rawY);
                // There is no null check because onTouchEvent returns early without a listener;
                // lastPoint is updated only after the call, so the listener sees both the old
                // point and the new one.
                pipTouchListener.onMove(lastPoint, currentPoint);
                lastPoint.set(rawX, rawY);
                break;
            case MotionEvent.ACTION_UP:
                totalMoved = 0;
                pipTouchListener.onRelease();
                break;
        }
    }

    private void handleMultiTouch(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Offsets are pointer 0 minus pointer 1 in view coordinates, taken when the second
                // finger lands as the baseline for both scale and angle.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);

                previousDistance = Math.sqrt(x * x + y * y);
                previousPinch.set(x, y);

                if (pipTouchListener != null) {
                    pipTouchListener.onPress();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);

                    // atan2(x, y) measures the angle from the y axis, in degrees. For example, a
                    // baseline of (0,100) is 0 degrees and (10,100) is about 5.7, which is past
                    // the 3-degree threshold.
                    float previousAngle = (float) Math.toDegrees(Math.atan2(previousPinch.x, previousPinch.y));
                    float currentAngle = (float) Math.toDegrees(Math.atan2(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)));

                    currentDistance = Math.sqrt(x * x + y * y);

                    // For example, fingers moving from 100 px to 110 px apart give a scale of 1.1.
                    float scale = (float) (currentDistance / previousDistance);

                    float rotate = currentAngle - previousAngle;
                    // rotation only starts once the turn since the pinch began passes 3 degrees
                    rotating |= Math.abs(rotate) > 3;

                    // Until the threshold is crossed, the angle baseline stays at the pinch start,
                    // so small turns add up while 0 is reported.
                    if (!rotating) {
                        rotate = 0;
                    }

                    if (pipTouchListener != null) {
                        pipTouchListener.onScaleRotate(scale, rotate);
                    }

                    // Baselines advance on every MOVE (the angle's once rotating) so each callback
                    // gets an incremental scale and rotation.
                    previousDistance = currentDistance;
                    if (rotating) {
                        previousPinch.set(x, y);
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it goes to the parent and the rest of
        // that gesture is not delivered here.
        if (pipTouchListener == null) {
            return false;
        }

        int pointerCount = event.getPointerCount();
        if (pointerCount > 2) {
            return false;
        }

        // A new first-finger DOWN clears any latches left from an earlier gesture, for example one
        // that ended in CANCEL.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && pointerCount == 1) {
            multiTouchActive = false;
            rotating = false;
        }

        // Unmasked getAction() comparisons match only the first-finger DOWN and last-finger UP,
        // not POINTER_DOWN or POINTER_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setOverlayVisible(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setOverlayVisible(false);
        }


        // When a second finger lifts, its POINTER_UP still carries two pointers, so it lands in
        // handleMultiTouch and falls to the default branch.
        if (pointerCount == 2) {
            multiTouchActive = true;
            handleMultiTouch(event);
        } else {
            handleSingleTouch(event);
        }

        return true;
    }

    public void setOnPipTouchListener(OnPipTouchListener pipTouchListener) {
        this.pipTouchListener = pipTouchListener;
    }

    /**
     * onMove receives this view's own lastPoint and currentPoint objects, which are overwritten on
     * the next event, so a listener that keeps them must copy them.
     */
    public interface OnPipTouchListener {
        void onMove(PointF start, PointF end);

        void onRelease();

        void onScaleRotate(float scale, float rotation);

        void onPress();

        void onGestureEnd();
    }

    public void setOverlayVisible(boolean visible) {
        if (overlayView != null) {
            overlayView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Returns the first direct child that is a DragLayout, or null; nested descendants are not
     * searched.
     */
    public DragLayout getDragLayout() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DragLayout) {
                return (DragLayout) child;
            }
        }
        return null;
    }
}
