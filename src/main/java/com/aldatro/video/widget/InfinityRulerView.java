/*
 * Draws a horizontal ruler whose marks move under a fixed centre line, and turns horizontal drags
 * into a value at one unit per unitWidth pixels. During a drag the touch handler keeps two values.
 * rawScale follows the finger and is bounded but never snapped. centerScale is the same unbounded
 * value snapped to a nearby reference point, then bounded. The listener gets every new
 * centerScale, and on release the value is rounded to a whole unit and bounded again.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Ruler without fixed ends: the value under the centre line changes by one per mark as it is
 * dragged. The handler listener may bound the value (a result whose flag is set replaces the
 * value); reference points are marked on the ruler and catch the value when it passes close by.
 */
public class InfinityRulerView extends View {
    /**
     * Snap radius in units, inclusive: with a point at 50, a value of 48.5 shows as 50, while 47.9
     * stays.
     */
    private static final float SNAP_UNITS = 2f;
    private float centerScale;
    /**
     * Kept apart from centerScale so a drag can leave a reference point: if each move started from
     * the snapped value, a move from 50 to 49.5 would snap back to 50 every time.
     */
    private float rawScale;
    /**
     * Pixels per unit, 6 dp; at density 2 that is 12 px.
     */
    private float unitWidth;
    /**
     * X of the previous event, so each move adds only the distance since the last one.
     */
    private float lastX;
    private ValueChangedListener valueChangedListener;
    private ValueHandlerListener valueHandlerListener;
    /**
     * snap checks these in list order, so when two points lie within range the first one listed
     * wins.
     */
    private final List<ReferencePoint> referencePoints = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint referencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static class ReferencePoint {
        public final float value;

        public ReferencePoint(float value) {
            this.value = value;
        }
    }

    /** A bound: value to use, and whether the checked value reached it. */
    public static class ValueResult {
        public final float value;
        /**
         * Only a result with reached set replaces the value; any other result, null included,
         * leaves it unchanged.
         */
        public final boolean reached;

        public ValueResult(float value, boolean reached) {
            this.value = value;
            this.reached = reached;
        }
    }

    public interface ValueChangedListener {
        void onValueChanged(float value);

        default void onValueChangeStart() {
        }

        default void onValueChangeEnd() {
        }
    }

    public interface ValueHandlerListener {
        default ValueResult checkMin(float value) {
            return null;
        }

        default ValueResult checkMax(float value) {
            return null;
        }

        default ValueResult checkMinValue(float value) {
            return null;
        }

        default ValueResult checkMaxValue(float value) {
            return null;
        }
    }

    public InfinityRulerView(Context context) {
        this(context, null);
    }

    public InfinityRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        unitWidth = 6 * density;
        linePaint.setColor(Color.parseColor("#99FFFFFF"));
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setColor(Color.parseColor("#FF4A5B"));
        indicatorPaint.setStrokeWidth(2 * density);
        referencePaint.setColor(Color.parseColor("#FFC300"));
    }

    /**
     * Sets the value directly, without bounding, snapping or calling the listener.
     */
    public void setCenterScale(float value) {
        centerScale = value;
        invalidate();
    }

    public void setValueChanged(ValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    public void setOnValueHandlerListener(ValueHandlerListener listener) {
        this.valueHandlerListener = listener;
    }

    /**
     * Copies the given points, so later changes to the caller's list have no effect; null just
     * clears them.
     */
    public void setReferencePoint(List<ReferencePoint> points) {
        referencePoints.clear();
        if (points != null) {
            referencePoints.addAll(points);
        }
        invalidate();
    }

    private static float apply(ValueResult result, float value) {
        return result != null && result.reached ? result.value : value;
    }

    /**
     * Runs the four checks in a fixed order, each on the previous output, so a reached max check
     * wins: with a reached min giving 0 and a reached max giving 100, the result is 100.
     */
    private float bound(float value) {
        if (valueHandlerListener != null) {
            value = apply(valueHandlerListener.checkMin(value), value);
            value = apply(valueHandlerListener.checkMinValue(value), value);
            value = apply(valueHandlerListener.checkMax(value), value);
            value = apply(valueHandlerListener.checkMaxValue(value), value);
        }
        return value;
    }

    private float snap(float value) {
        for (ReferencePoint point : referencePoints) {
            if (Math.abs(point.value - value) <= SNAP_UNITS) {
                return point.value;
            }
        }
        return value;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                rawScale = centerScale;
                // Keeps the parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChangeStart();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                // Dragging right lowers the value: with unitWidth at 12 px, a 24 px move takes 10
                // to 8, so the marks follow the finger.
                float raw = rawScale - dx / unitWidth;
                rawScale = bound(raw);
                // Snapping comes before bounding, so a bound has the last word over a reference
                // point.
                centerScale = bound(snap(raw));
                invalidate();
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChanged(centerScale);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Rounds to a whole unit, so 9.6 becomes 10 and a snapped 12.5 becomes 13;
                // bounding again keeps the rounded value inside the limits.
                centerScale = bound(Math.round(centerScale));
                invalidate();
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChanged(centerScale);
                    valueChangedListener.onValueChangeEnd();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float textHeight = textPaint.getTextSize();
        // Marks end 1.4 text heights above the bottom, leaving room for the labels below them.
        float bottom = getHeight() - textHeight * 1.4f;
        float longMark = bottom * 0.6f;
        float shortMark = longMark / 2;
        // Covers half the width on each side of the centre: a width of 240 px, a unitWidth of 12
        // and a value of 10.3 give marks 0 to 21.
        int first = (int) Math.floor(centerScale - centerX / unitWidth);
        int last = (int) Math.ceil(centerScale + centerX / unitWidth);
        for (int scale = first; scale <= last; scale++) {
            float x = centerX + (scale - centerScale) * unitWidth;
            // Every tenth whole unit gets a long mark and a label, negatives included, since -10 %
            // 10 is 0.
            boolean major = scale % 10 == 0;
            canvas.drawLine(x, bottom - (major ? longMark : shortMark), x, bottom, linePaint);
            if (major) {
                canvas.drawText(String.valueOf(scale), x, getHeight() - textHeight * 0.3f, textPaint);
            }
        }
        for (ReferencePoint point : referencePoints) {
            float x = centerX + (point.value - centerScale) * unitWidth;
            // Reference dots sit just above the long marks, at their exact and possibly fractional
            // value.
            canvas.drawCircle(x, bottom - longMark - textHeight * 0.4f, textHeight * 0.25f, referencePaint);
        }
        canvas.drawLine(centerX, 0, centerX, bottom, indicatorPaint);
    }
}
