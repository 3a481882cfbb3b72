/*
 * Draws a white border around the view while an entity is set, and turns finger gestures into
 * calls on its TransformListener. onTouchEvent sends one-pointer events to handleSingleTouch,
 * which reports drag steps in screen coordinates. It sends two-pointer events to handleMultiTouch,
 * which reports a step scale and a rotation in degrees. Both paths share the multiTouch and
 * rotationActive flags, which a fresh single-finger ACTION_DOWN resets, so after a pinch the
 * finger left on screen does not drag until it is lifted.
 */
package com.aldatro.video.ui.edit.handler.water;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import app.util.DisplayUtils;

import com.aldatro.video.ui.template.model.WatermarkingEntity;

public class WatermarkingControlView extends View {

    private Paint paint = new Paint();
    /**
     * Kept as a field because onDraw insets every border line by half of this width.
     */
    private float strokeWidth = 1;
    private WatermarkingEntity entity;

    public WatermarkingControlView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true); // 设置画笔抗锯齿
        paint.setStyle(Paint.Style.FILL_AND_STROKE);// 设置画笔的样式
        paint.setColor(Color.WHITE);// 设置画笔颜色
        strokeWidth = DisplayUtils.dpToPx(getContext(), 2);
        paint.setStrokeWidth(strokeWidth);// 设置线宽
    }

    private float touchRawX, touchRawY;

    /**
     * Raw screen coordinates are used, so steps do not depend on where this view sits. On each
     * move the listener gets the previous and current points, then lastPoint advances so the next
     * call reports only the new step.
     */
    private void handleSingleTouch(MotionEvent event) {
        // While a pinch is in progress, single-pointer events are ignored until an ACTION_UP
        // clears both gesture flags.
        if (multiTouch) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                multiTouch = false;
                rotationActive = false;
            }
            return;
        }
        touchRawX = event.getRawX();
        touchRawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // 单点触碰
                lastPoint.set(touchRawX, touchRawY);
                break;
            case MotionEvent.ACTION_MOVE: // 单点滑动
                // Adds the straight-line length of this step; a move from (0,0) to (3,4) adds 5.
                totalDistance += Math.sqrt(Math.pow(touchRawX - lastPoint.x, 2) + Math.pow(touchRawY - lastPoint.y, 2));
                currentPoint.set(touchRawX, touchRawY);
                // No null check is needed because onTouchEvent returns before dispatch when no
                // listener is set.
                transformListener.onMove(lastPoint, currentPoint);
                lastPoint.set(touchRawX, touchRawY);
                break;
        }
    }

    /**
     * Holds the finger distance from the previous step, not only from pointer down, because each
     * move overwrites it.
     */
    private double initialSpan;
    private double totalDistance = 0;

    private double currentSpan;
    private boolean multiTouch = false;

    /**
     * Vector from pointer 1 to pointer 0 that rotation is measured against; it stays fixed until
     * rotation becomes active.
     */
    private final PointF lastPinchVector = new PointF();

    private final PointF lastPoint = new PointF(0, 0);
    private final PointF currentPoint = new PointF(0, 0);
    private boolean rotationActive = false;

    /**
     * Uses view-local coordinates of pointers 0 and 1. Pointer-down records the starting span and
     * vector, and each move turns the change into a scale and rotation for the listener.
     */
    private void handleMultiTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                float initialSpanDeltaX = event.getX(0) - event.getX(1);
                float initialSpanDeltaY = event.getY(0) - event.getY(1);
                initialSpan = Math.sqrt(initialSpanDeltaX * initialSpanDeltaX + initialSpanDeltaY * initialSpanDeltaY);
                lastPinchVector.set(initialSpanDeltaX, initialSpanDeltaY);
                break;
            case MotionEvent.ACTION_MOVE:
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

                    float deltaX = event.getX(0) - event.getX(1);
                    float deltaY = event.getY(0) - event.getY(1);
                    // Both angles use atan2(dx, dy), so the previous and current vectors are
                    // measured against the same axis and their difference is the turn in degrees.
                    float lastDegree = (float) Math.toDegrees(Math.atan2(lastPinchVector.x, lastPinchVector.y));

                    float degreeDelta = (float) Math.toDegrees(Math.atan2(event.getX(0) - event.getX(1),
                            event.getY(0) - event.getY(1)));

                    currentSpan = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    // Ratio of this span to the previous one, e.g. 100 px to 120 px gives 1.2; the
                    // next step then starts from 120.
                    float currentScale = (float) (currentSpan / initialSpan);
                    float rotation = degreeDelta - lastDegree;
                    // 旋转超过3度后才开始生效
                    rotationActive |= Math.abs(rotation) > 3f;
                    // Until the 3-degree threshold is passed, lastPinchVector stays at its
                    // pointer-down value, so the turn builds up from the gesture start: 2 degrees
                    // reports 0, and 4 degrees switches rotation on and reports 4.
                    if (!rotationActive) {
                        rotation = 0;
                    }
                    if (null != transformListener) {
                        transformListener.onScaleAndRotate(currentScale, rotation);
                    }
                    initialSpan = currentSpan;
                    if (rotationActive) {
                        // Once active, the vector advances on every move, so later calls report
                        // per-step turns instead of the running total.
                        lastPinchVector.set(deltaX, deltaY);
                    }
                }
                break;
        }
    }

    public void setEntity(WatermarkingEntity entity) {
        this.entity = entity;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entity == null) {
            return;
        }
        // Lines sit half a stroke inside each edge so the full stroke stays within bounds; with
        // strokeWidth 6 the top line is at y=3 and covers 0 to 6.
        canvas.drawLine(0, strokeWidth / 2, getWidth(), strokeWidth / 2, paint);
        canvas.drawLine(strokeWidth / 2, 0, strokeWidth / 2, getHeight(), paint);

        canvas.drawLine(0, getHeight() - strokeWidth / 2, getWidth(), getHeight() - strokeWidth / 2, paint);
        canvas.drawLine(getWidth() - strokeWidth / 2, 0, getWidth() - strokeWidth / 2, getHeight(), paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views when there is no listener or when
        // three or more fingers are down.
        if (transformListener == null) {
            return false;
        }
        int pointerCount = event.getPointerCount();
        if (pointerCount > 2) {// 仅支持2点触控
            return false;
        }
        // A lone first finger starts a new gesture, so the state left by any earlier pinch is
        // cleared here.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
                && pointerCount == 1) {
            multiTouch = false;
            rotationActive = false;
        }
        if (pointerCount == 2) {
            multiTouch = true;
            handleMultiTouch(event);
        } else {
            handleSingleTouch(event);
        }
        return true;
    }

    public void setTransformTouchEventListener(TransformListener listener) {
        this.transformListener = listener;
    }

    private TransformListener transformListener;

    public interface TransformListener {

        void onScaleAndRotate(float scale, float rotation);

        void onMove(PointF lastPoint, PointF currentPoint);
    }
}
