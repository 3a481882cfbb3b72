/*
 * Keeps its own copy of the curve points, the playhead progress, the selected point and the point
 * being dragged. The touch handler drives everything: a down calls onCurveStart, then either
 * selects a point (onProgressChanged and, if the selection changed, onSelectedIndexChanged) or
 * scrubs (onCurveDragged). Moves call onPointChanged or onCurveDragged, and up or cancel calls
 * onCurveReleased. Point edits change only the internal copy; the caller learns of them only
 * through onPointChanged. The coordinate helpers map between points and pixels inside the padding.
 */
package com.aldatro.video.ui.edit.helper.Speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import curve.SpeedPoint;

/**
 * Speed curve editor: the x axis is the position along the clip (0..1), the y axis the speed
 * from 0.1x at the bottom through 1x in the middle to 10x at the top (logarithmic). Touching a
 * control point selects it and moves the playhead there; dragging it changes its speed (and, for
 * inner points, its position between its neighbours). Touching elsewhere scrubs the playhead.
 */
public class CustomCurveSpeedView extends View {
    /**
     * Drawing clamps speeds to this range, and speedOf never returns anything outside it.
     */
    private static final float MIN_SPEED = 0.1f;
    private static final float MAX_SPEED = 10f;

    /**
     * Copies of the caller's points, changed in place while a point is dragged.
     */
    private final List<SpeedPoint> points = new ArrayList<>();
    /**
     * Playhead position along the clip, from 0 to 1.
     */
    private float progress;
    /**
     * -1 means no point is selected; the selection survives setPoints while the index still fits.
     */
    private int selectedIndex = -1;
    /**
     * Fixed on ACTION_DOWN for the whole gesture; -1 means the gesture scrubs the playhead.
     */
    private int draggingIndex = -1;
    private CurveCallback callback;
    private final float pointRadius;
    private final float padding;
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface CurveCallback {
        void onCurveStart();

        void onProgressChanged(float progress);

        void onPointChanged(int index, float time, float value);

        void onCurveDragged(float progress);

        void onSelectedIndexChanged(int index);

        void onCurveReleased();
    }

    public CustomCurveSpeedView(Context context) {
        this(context, null);
    }

    public CustomCurveSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The point radius and padding are density-scaled, so hit areas keep the same physical
        // size.
        pointRadius = 7 * density;
        padding = 12 * density;
        gridPaint.setColor(Color.parseColor("#33FFFFFF"));
        gridPaint.setStrokeWidth(density);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setColor(Color.WHITE);
        curvePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(Color.WHITE);
        selectedPaint.setColor(Color.parseColor("#FF4A5B"));
        progressPaint.setColor(Color.parseColor("#FFC300"));
        progressPaint.setStrokeWidth(2 * density);
    }

    public void setCustomCurveCallBack(CurveCallback callback) {
        this.callback = callback;
    }

    /** Loads a curve to edit: the selection is cleared. */
    public void loadPoints(List<SpeedPoint> list) {
        // The selection is cleared first, so the range check in setPoints does not apply here.
        selectedIndex = -1;
        setPoints(list);
    }

    /** Shows the given points (copied). */
    public void setPoints(List<SpeedPoint> list) {
        points.clear();
        if (list != null) {
            for (SpeedPoint p : list) {
                points.add(new SpeedPoint(p.controlPoint, p.value));
            }
        }
        // Keeps the selection valid: selection 4 with a new list of 3 points becomes -1.
        if (selectedIndex >= points.size()) {
            selectedIndex = -1;
        }
        invalidate();
    }

    /** Places the playhead at the given position along the clip (0..1) and returns it. */
    public float toCurveProgress(float clipProgress) {
        // Values outside the clip are clamped: 1.3 places the playhead at 1.
        progress = Math.max(0f, Math.min(1f, clipProgress));
        invalidate();
        return progress;
    }

    private float left() {
        return padding;
    }

    private float innerWidth() {
        // At least 1 px, so timeOf and speedOf never divide by zero before layout.
        return Math.max(1, getWidth() - padding * 2);
    }

    private float innerHeight() {
        return Math.max(1, getHeight() - padding * 2);
    }

    private float xOf(float time) {
        return left() + time * innerWidth();
    }

    private float yOf(float speed) {
        // Out-of-range speeds draw at the edge: 20x sits on the top line, like 10x.
        float clamped = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        float norm = (float) ((Math.log10(clamped) + 1) / 2); // 0.1 -> 0, 1 -> 0.5, 10 -> 1
        return padding + (1 - norm) * innerHeight();
    }

    private float timeOf(float x) {
        return Math.max(0f, Math.min(1f, (x - left()) / innerWidth()));
    }

    private float speedOf(float y) {
        float norm = 1 - Math.max(0f, Math.min(1f, (y - padding) / innerHeight()));
        // This reverses yOf: a touch a quarter of the way down gives norm 0.75, so 10^0.5, about
        // 3.16x.
        return (float) Math.pow(10, norm * 2 - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Guide lines mark 1x, the top (10x) and the bottom (0.1x).
        float midY = yOf(1f);
        canvas.drawLine(left(), midY, left() + innerWidth(), midY, gridPaint);
        canvas.drawLine(left(), padding, left() + innerWidth(), padding, gridPaint);
        canvas.drawLine(left(), padding + innerHeight(), left() + innerWidth(), padding + innerHeight(), gridPaint);
        if (!points.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                float x = xOf(points.get(i).controlPoint);
                float y = yOf(points.get(i).value);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    float px = xOf(points.get(i - 1).controlPoint);
                    float py = yOf(points.get(i - 1).value);
                    // Both control points share the mid x, one at the previous y and one at this
                    // y, so the curve meets each point level. The path follows list order, so
                    // points are expected in increasing controlPoint order.
                    float cx = (px + x) / 2;
                    path.cubicTo(cx, py, cx, y, x, y);
                }
            }
            canvas.drawPath(path, curvePaint);
            // Points are drawn after the path so they sit on top; the selected one is drawn in
            // red.
            for (int i = 0; i < points.size(); i++) {
                canvas.drawCircle(xOf(points.get(i).controlPoint), yOf(points.get(i).value), pointRadius,
                        i == selectedIndex ? selectedPaint : pointPaint);
            }
        }
        float px = xOf(progress);
        canvas.drawLine(px, 0, px, getHeight(), progressPaint);
    }

    private int pointAt(float x, float y) {
        // The hit area is a square of two radii on each side; when areas overlap, the first point
        // in list order wins.
        float slop = pointRadius * 2;
        for (int i = 0; i < points.size(); i++) {
            if (Math.abs(xOf(points.get(i).controlPoint) - x) <= slop && Math.abs(yOf(points.get(i).value) - y) <= slop) {
                return i;
            }
        }
        return -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Fires on every down, before the hit test.
                if (callback != null) callback.onCurveStart();
                draggingIndex = pointAt(x, y);
                if (draggingIndex >= 0) {
                    // Touching a point moves the playhead to its time; a selection change is
                    // reported only if it differs from the current one.
                    progress = points.get(draggingIndex).controlPoint;
                    if (callback != null) callback.onProgressChanged(progress);
                    if (selectedIndex != draggingIndex) {
                        selectedIndex = draggingIndex;
                        if (callback != null) callback.onSelectedIndexChanged(selectedIndex);
                    }
                } else {
                    // A touch away from every point scrubs and leaves the selection unchanged.
                    scrub(x);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The dragged point stays the same for the whole gesture, even if the finger
                // passes over another point.
                if (draggingIndex >= 0) {
                    movePoint(draggingIndex, x, y);
                } else {
                    scrub(x);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingIndex = -1;
                if (callback != null) callback.onCurveReleased();
                return true;
            default:
                return true;
        }
    }

    private void scrub(float x) {
        progress = timeOf(x);
        if (callback != null) callback.onCurveDragged(progress);
    }

    private void movePoint(int index, float x, float y) {
        SpeedPoint point = points.get(index);
        // The first and last points stay at the clip's ends; inner points stay between neighbours.
        if (index > 0 && index < points.size() - 1) {
            // With neighbours at 0.2 and 0.5, the point stays within 0.21 to 0.49. If the
            // neighbours are less than 0.02 apart, minTime wins.
            float minTime = points.get(index - 1).controlPoint + 0.01f;
            float maxTime = points.get(index + 1).controlPoint - 0.01f;
            point.controlPoint = Math.max(minTime, Math.min(maxTime, timeOf(x)));
        }
        // Speed follows the finger for every point, end points included.
        point.value = speedOf(y);
        // The playhead follows the dragged point; onPointChanged reports the index, time and
        // speed.
        progress = point.controlPoint;
        if (callback != null) callback.onPointChanged(index, point.controlPoint, point.value);
    }
}
