/*
 * Outlines one collage shape and draws a delete cross, then turns touches into PuzzleDragCallback
 * calls. The shape's fractional points are scaled to this view's size, or to the preview size
 * before the first layout. ACTION_DOWN decides whether the gesture is a press on the cross or a
 * picture move. Later moves report either screen-coordinate deltas for one finger or a span ratio
 * and angle change for two fingers. ACTION_UP on the cross fires onDelete. The last* fields carry
 * state between events, so each callback gets the change since the previous event.
 */
package com.aldatro.video.ui.edit.puzzleimg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.MotionEvent;

import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.widget.JYVideoRelativeLayout;

/**
 * Selection frame of a picture collage shape, laid over the preview: it outlines the selected
 * shape and puts a delete cross at its top right. When moving is allowed, one finger drags the
 * picture inside the shape and two fingers scale and rotate it.
 */
public class PuzzleDragView extends JYVideoRelativeLayout {
    /**
     * Null until bindShapeMode is called; while null nothing is drawn and the delete area is
     * empty, so a press can never hit the cross.
     */
    private PuzzleImgModel.ShapeMode shapeMode;
    private Size previewSize;
    /**
     * When false, ACTION_DOWN refuses any press outside the cross, and moves report nothing.
     */
    private boolean canMove = true;
    private PuzzleDragCallback callback;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Side of the square delete hit area, 20 dp in pixels.
     */
    private final float deleteSize;
    /**
     * Set at ACTION_DOWN when the finger lands on the cross, and cleared at ACTION_UP; while set,
     * moves are ignored.
     */
    private boolean deletePressed;
    /**
     * Last finger position in screen coordinates, plus the last two-finger distance and angle in
     * degrees; a lastSpan of 0 means there is no scale baseline yet.
     */
    private float lastRawX, lastRawY, lastSpan, lastAngle;

    public interface PuzzleDragCallback {
        void onTouchStart();

        void onDrag(float offsetX, float offsetY);

        void onScaleRotate(float scaleFactor, float degree);

        void onDelete();
    }

    public PuzzleDragView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        deleteSize = 20 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.parseColor("#FF4A5B"));
        framePaint.setStrokeWidth(2 * density);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setStrokeWidth(2 * density);
    }

    public void setOnTransformCallback(PuzzleDragCallback callback) {
        this.callback = callback;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    /** Outlines this shape; its points are fractions of the preview size. */
    public void bindShapeMode(PuzzleImgModel.ShapeMode shapeMode, Size previewSize) {
        this.shapeMode = shapeMode;
        this.previewSize = previewSize;
        invalidate();
    }

    /**
     * Prefers the laid-out width, then the preview width, then 0, so the cross can be placed
     * before layout.
     */
    private float frameWidth() {
        return getWidth() > 0 ? getWidth() : (previewSize != null ? previewSize.getWidth() : 0);
    }

    private float frameHeight() {
        return getHeight() > 0 ? getHeight() : (previewSize != null ? previewSize.getHeight() : 0);
    }

    /**
     * Rebuilds the shape path each call and puts the cross square in the top-right corner of its
     * bounding box. For example, bounds right 300 and top 50 with deleteSize 60 px (density 3)
     * give the rectangle 240,50 to 300,110.
     */
    private RectF deleteRect() {
        if (shapeMode == null) {
            return new RectF();
        }
        Path path = PuzzleImgLayoutView.buildPath(shapeMode, frameWidth(), frameHeight());
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return new RectF(bounds.right - deleteSize, bounds.top, bounds.right, bounds.top + deleteSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeMode == null) {
            return;
        }
        canvas.drawPath(PuzzleImgLayoutView.buildPath(shapeMode, frameWidth(), frameHeight()), framePaint);
        RectF del = deleteRect();
        // c is a quarter of the square's side, so each diagonal runs from centre minus c to centre
        // plus c; a 60 px square gets 30 px arms.
        float c = del.width() / 4;
        canvas.drawLine(del.centerX() - c, del.centerY() - c, del.centerX() + c, del.centerY() + c, crossPaint);
        canvas.drawLine(del.centerX() + c, del.centerY() - c, del.centerX() - c, del.centerY() + c, crossPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                deletePressed = deleteRect().contains(event.getX(), event.getY());
                // Returning false on ACTION_DOWN declines the gesture, so its later events are not
                // delivered to this view.
                if (!deletePressed && !canMove) {
                    return false;
                }
                // Raw screen coordinates make the drag deltas independent of where this view sits.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                if (callback != null) callback.onTouchStart();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The baseline is taken only when the second finger arrives; a third finger does
                // not reset it.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A press that began on the cross never drags, even if the finger slides off the
                // cross.
                if (deletePressed || !canMove || callback == null) {
                    return true;
                }
                // Only pointers 0 and 1 are measured, and a multi-finger move reports no drag.
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    // Skips the first move after the baseline was cleared, which also avoids
                    // dividing by zero. Example: a span going from 200 to 300 px gives factor 1.5,
                    // and an angle going from 10 to 25 gives 15 degrees.
                    if (lastSpan > 0) {
                        callback.onScaleRotate(span / lastSpan, angle - lastAngle);
                    }
                    lastSpan = span;
                    lastAngle = angle;
                } else {
                    // Reports the delta since the last event and then moves the baseline, so
                    // deltas do not add up twice; raw x going from 500 to 512 gives offsetX 12.
                    callback.onDrag(event.getRawX() - lastRawX, event.getRawY() - lastRawY);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Drops the scale baseline, so the next two-finger move starts fresh instead of
                // comparing against the old finger pair.
                lastSpan = 0;
                // The drag continues from the pointer that stays down: index 1 if pointer 0
                // lifted, otherwise index 0.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                // Converts the kept pointer's local position to screen coordinates by adding the
                // raw-minus-local offset of pointer 0, so the next one-finger move does not jump.
                lastRawX = event.getX(keep) + event.getRawX() - event.getX();
                lastRawY = event.getY(keep) + event.getRawY() - event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Delete fires only if the finger went down and came up on the cross; lifting
                // elsewhere cancels it.
                if (deletePressed && deleteRect().contains(event.getX(), event.getY()) && callback != null) {
                    callback.onDelete();
                }
                deletePressed = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Pixel distance between pointers 0 and 1; needs at least two pointers.
     */
    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Direction in degrees from pointer 0 to pointer 1, between -180 and 180 as atan2 returns it.
     */
    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
