/*
 * Turns touches on a cell frame into callbacks. On ACTION_DOWN, hit picks a target. move turns
 * later events into edge, drag or pinch deltas, measured against the last raw screen position.
 * ACTION_UP ends the gesture with onDelete or onTransformEnd. onTouchEvent and move share the
 * target in touching and the last position, span and angle, so each delta is relative to the
 * previous handled event. onDraw and hit use the same handle size and delete box, so what is drawn
 * matches what can be grabbed.
 */
package com.aldatro.video.ui.edit.puzzle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.aldatro.video.widget.JYVideoRelativeLayout;

/**
 * Frame over the selected collage cell. Each cell edge that lies inside the canvas gets a handle;
 * dragging it resizes the cell (reported as width / height change and x / y shift in pixels).
 * When moving is allowed, one finger drags the content and two fingers scale and rotate it. The
 * cross at the top right deletes the cell's media.
 */
public class PuzzleAdjustView extends JYVideoRelativeLayout {
    /**
     * Touch targets stored in touching: NONE means the gesture was not taken, and BODY drags or
     * pinches the content.
     */
    private static final int NONE = 0;
    private static final int BODY = 1;
    private static final int LEFT = 2;
    private static final int TOP = 3;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 5;
    private static final int DELETE = 6;

    private boolean leftMovable, topMovable, rightMovable, bottomMovable;
    private boolean canMove = true;
    private TransformCallback transformCallback;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 20 dp in pixels. It is the half-length of each drawn handle, the width of the edge grab
     * strips, and the unit the delete box is laid out in.
     */
    private final float handleSize;
    private int touching = NONE;
    /**
     * Screen position of the last handled event, plus the two-finger span and angle; every delta
     * sent to the callback is taken against these.
     */
    private float lastRawX, lastRawY, lastSpan, lastAngle;

    public interface TransformCallback {
        void onDrag(float dx, float dy);

        void onDelete();

        /** Two-finger change: scale factor since the last event and rotation change in degrees. */
        void onTransform(float scale, float rotation);

        void onTransformEnd();

        /** Edge drag: change of width and height, and shift of x and y, in pixels. */
        void onRectChanged(float dw, float dh, float x, float y);
    }

    public PuzzleAdjustView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleSize = 20 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.parseColor("#FF4A5B"));
        framePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setStrokeWidth(4 * density);
        deletePaint.setColor(Color.WHITE);
        deletePaint.setStrokeWidth(2 * density);
    }

    public void setOnTransformCallback(TransformCallback callback) {
        this.transformCallback = callback;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    /** Which edges lie inside the canvas and can therefore be dragged. */
    public void setBorderState(boolean left, boolean top, boolean right, boolean bottom) {
        this.leftMovable = left;
        this.topMovable = top;
        this.rightMovable = right;
        this.bottomMovable = bottom;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Half the stroke width, so the outline is drawn fully inside the view rather than being
        // clipped at its bounds.
        float s = framePaint.getStrokeWidth() / 2;
        canvas.drawRect(s, s, w - s, h - s, framePaint);
        // handleSize acts as a half-length here, so each handle is 2 * handleSize long and centred
        // on its edge.
        float half = handleSize;
        if (leftMovable) canvas.drawLine(s, h / 2 - half, s, h / 2 + half, handlePaint);
        if (rightMovable) canvas.drawLine(w - s, h / 2 - half, w - s, h / 2 + half, handlePaint);
        if (topMovable) canvas.drawLine(w / 2 - half, s, w / 2 + half, s, handlePaint);
        if (bottomMovable) canvas.drawLine(w / 2 - half, h - s, w / 2 + half, h - s, handlePaint);
        RectF del = deleteRect();
        canvas.drawCircle(del.centerX(), del.centerY(), del.width() / 2, framePaint);
        // The cross arms reach a fifth of the box width from its centre; with density 2 the box is
        // 40 px wide and c is 8 px.
        float c = del.width() / 5;
        canvas.drawLine(del.centerX() - c, del.centerY() - c, del.centerX() + c, del.centerY() + c, deletePaint);
        canvas.drawLine(del.centerX() + c, del.centerY() - c, del.centerX() - c, del.centerY() + c, deletePaint);
    }

    private RectF deleteRect() {
        // A square with handleSize sides, half a handle in from the top and right edges; with
        // handleSize 40 px on a 500 px wide view it spans x 440..480 and y 20..60.
        return new RectF(getWidth() - handleSize * 1.5f, handleSize * 0.5f, getWidth() - handleSize * 0.5f, handleSize * 1.5f);
    }

    /**
     * The order of checks settles overlaps: the delete box wins over the right and top strips it
     * lies in, left wins over right on very narrow views, and vertical edges win over horizontal
     * ones in the corners.
     */
    private int hit(float x, float y) {
        if (deleteRect().contains(x, y)) return DELETE;
        if (leftMovable && x < handleSize) return LEFT;
        if (rightMovable && x > getWidth() - handleSize) return RIGHT;
        if (topMovable && y < handleSize) return TOP;
        if (bottomMovable && y > getHeight() - handleSize) return BOTTOM;
        return canMove ? BODY : NONE;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when nothing was hit leaves the gesture to the views below, and
                // no later events of that gesture reach this view.
                touching = hit(event.getX(), event.getY());
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return touching != NONE;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pinch is seeded only when a second finger joins a body drag; a third finger
                // leaves the old span and angle in place.
                if (touching == BODY && event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                move(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the span makes the next two-finger move only seed values instead of
                // reporting a jump. The raw position is rebased on the finger that stays, turning
                // its view coordinates into screen ones with the primary pointer's offset, so
                // one-finger dragging resumes smoothly.
                lastSpan = 0;
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastRawX = event.getX(keep) + event.getRawX() - event.getX();
                lastRawY = event.getY(keep) + event.getRawY() - event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Delete fires only when the finger is lifted still inside the delete box; lifting
                // it elsewhere after pressing there ends the gesture with onTransformEnd instead.
                if (touching == DELETE && deleteRect().contains(event.getX(), event.getY()) && transformCallback != null) {
                    transformCallback.onDelete();
                } else if (touching != NONE && transformCallback != null) {
                    transformCallback.onTransformEnd();
                }
                touching = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel clears the target without any callback.
                touching = NONE;
                return true;
            default:
                return true;
        }
    }

    private void move(MotionEvent event) {
        if (transformCallback == null) {
            return;
        }
        // The deltas are in screen pixels, so they stay consistent even if the view moves or
        // resizes under the finger during the drag.
        float dx = event.getRawX() - lastRawX;
        float dy = event.getRawY() - lastRawY;
        switch (touching) {
            case LEFT:
                // Dragging the left edge 10 px right reports width -10 and x +10, so the right
                // edge stays put; a right-edge drag changes only the width.
                transformCallback.onRectChanged(-dx, 0, dx, 0);
                break;
            case RIGHT:
                transformCallback.onRectChanged(dx, 0, 0, 0);
                break;
            case TOP:
                // The top edge works like the left: height shrinks by dy while y shifts by dy, so
                // the bottom edge stays put.
                transformCallback.onRectChanged(0, -dy, 0, dy);
                break;
            case BOTTOM:
                transformCallback.onRectChanged(0, dy, 0, 0);
                break;
            case BODY:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    // The first pinch event after the span was cleared only seeds values, so the
                    // scale never divides by zero; fingers going from 200 to 300 px apart report
                    // scale 1.5.
                    if (lastSpan > 0) {
                        transformCallback.onTransform(span / lastSpan, angle - lastAngle);
                    }
                    lastSpan = span;
                    lastAngle = angle;
                    // Returns before the raw position is updated; after a finger lifts, dragging
                    // continues from the position rebased in ACTION_POINTER_UP.
                    return;
                }
                transformCallback.onDrag(dx, dy);
                break;
            default:
                // Moves with target NONE or DELETE report nothing and leave the last position
                // unchanged.
                return;
        }
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(MotionEvent event) {
        // atan2 yields -180..180 degrees; since screen y points down, a growing angle is a
        // clockwise turn.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
