/*
 * Lets the user adjust a crop rectangle over an image by touch. The rectangle is stored in crop as
 * fractions of the view, so it keeps its place when the view is resized; frame() converts it to
 * pixels for drawing and hit testing. A touch picks a corner or the inside through hit(), and each
 * move turns the pixel delta into a fraction of the view size. drag() then applies that delta to
 * the chosen edges, keeping the rectangle within 0..1 and no smaller than twice the touch slop.
 * getCropRect hands out a copy, so callers cannot change the frame behind the view.
 */
package com.aldatro.video.widget.dragview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Crop frame over the preview. The frame is kept in relative coordinates (0..1 of the view);
 * outside it is dimmed, inside it shows thirds. Dragging a corner resizes it (freely in FREE
 * mode), dragging inside moves it.
 */
public class CropView extends AppCompatImageView {

    public enum CropMode {
        FREE
    }

    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int LEFT_TOP = 2;
    private static final int RIGHT_TOP = 3;
    private static final int LEFT_BOTTOM = 4;
    private static final int RIGHT_BOTTOM = 5;

    private CropMode cropMode = CropMode.FREE;
    /**
     * Left, top, right and bottom as fractions; the frame starts out covering the whole view.
     */
    private final RectF crop = new RectF(0, 0, 1, 1);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchSlop;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The touch slop is both the corner hit distance and, doubled, the minimum frame size; the
        // corner marks are half its length.
        touchSlop = 24 * density;
        dimPaint.setColor(Color.parseColor("#99000000"));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * density);
        gridPaint.setColor(Color.parseColor("#80FFFFFF"));
        gridPaint.setStrokeWidth(density);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStrokeWidth(4 * density);
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
    }

    public CropMode getCropMode() {
        return cropMode;
    }

    /** Sets the frame in relative coordinates: left, top, width and height, each 0..1. */
    public void setCropRect(float x, float y, float width, float height) {
        // Each edge is clamped on its own. For example, x 0.8 with width 0.5 gives right = 1, so
        // the frame shrinks to 0.2 wide instead of shifting left.
        crop.set(clamp(x), clamp(y), clamp(x + width), clamp(y + height));
        invalidate();
    }

    /** The frame in relative coordinates (left, top, right, bottom). */
    public RectF getCropRect() {
        return new RectF(crop);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private RectF frame() {
        return new RectF(crop.left * getWidth(), crop.top * getHeight(), crop.right * getWidth(), crop.bottom * getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF f = frame();
        // Four strips dim the area around the frame: full-width bands above and below it, then the
        // parts to its left and right, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), f.top, dimPaint);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, f.top, f.left, f.bottom, dimPaint);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, dimPaint);
        for (int i = 1; i < 3; i++) {
            float x = f.left + f.width() * i / 3f;
            float y = f.top + f.height() * i / 3f;
            canvas.drawLine(x, f.top, x, f.bottom, gridPaint);
            canvas.drawLine(f.left, y, f.right, y, gridPaint);
        }
        canvas.drawRect(f, framePaint);
        float c = touchSlop / 2;
        // Each entry holds a corner and the direction in which its two marks point, inward along x
        // and along y.
        float[][] corners = {{f.left, f.top, 1, 1}, {f.right, f.top, -1, 1}, {f.left, f.bottom, 1, -1}, {f.right, f.bottom, -1, -1}};
        for (float[] p : corners) {
            canvas.drawLine(p[0], p[1], p[0] + c * p[2], p[1], cornerPaint);
            canvas.drawLine(p[0], p[1], p[0], p[1] + c * p[3], cornerPaint);
        }
    }

    /**
     * Corners are tested before the inside, so a touch near a corner resizes even when it lies
     * inside the frame. When corners overlap on a small frame, the first match wins.
     */
    private int hit(float x, float y) {
        RectF f = frame();
        if (near(x, y, f.left, f.top)) return LEFT_TOP;
        if (near(x, y, f.right, f.top)) return RIGHT_TOP;
        if (near(x, y, f.left, f.bottom)) return LEFT_BOTTOM;
        if (near(x, y, f.right, f.bottom)) return RIGHT_BOTTOM;
        if (f.contains(x, y)) return MOVE;
        return NONE;
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) <= touchSlop && Math.abs(y - py) <= touchSlop;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = hit(x, y);
                lastX = x;
                lastY = y;
                // Returning false for a touch away from the frame declines the gesture, so no
                // further events of it arrive.
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                // Deltas are fractions of the view, for example 54 px on a 1080 px wide view is
                // 0.05.
                float dx = (x - lastX) / getWidth();
                float dy = (y - lastY) / getHeight();
                lastX = x;
                lastY = y;
                drag(dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                return true;
            default:
                return true;
        }
    }

    private void drag(float dx, float dy) {
        // The minimum frame is twice the slop in relative units, for example 144 px on a 1080 px
        // view is about 0.133.
        float minW = touchSlop * 2 / getWidth();
        float minH = touchSlop * 2 / getHeight();
        switch (dragging) {
            case MOVE:
                // The move is cut short so the frame stops at the view edge without changing size.
                // For example, with right at 0.95 a step of +0.1 becomes +0.05.
                dx = Math.max(-crop.left, Math.min(1 - crop.right, dx));
                dy = Math.max(-crop.top, Math.min(1 - crop.bottom, dy));
                crop.offset(dx, dy);
                break;
            case LEFT_TOP:
                // Each dragged edge stays inside the view and at least the minimum distance from
                // the opposite edge, while the other edges stay where they are.
                crop.left = Math.max(0, Math.min(crop.right - minW, crop.left + dx));
                crop.top = Math.max(0, Math.min(crop.bottom - minH, crop.top + dy));
                break;
            case RIGHT_TOP:
                crop.right = Math.min(1, Math.max(crop.left + minW, crop.right + dx));
                crop.top = Math.max(0, Math.min(crop.bottom - minH, crop.top + dy));
                break;
            case LEFT_BOTTOM:
                crop.left = Math.max(0, Math.min(crop.right - minW, crop.left + dx));
                crop.bottom = Math.min(1, Math.max(crop.top + minH, crop.bottom + dy));
                break;
            case RIGHT_BOTTOM:
                crop.right = Math.min(1, Math.max(crop.left + minW, crop.right + dx));
                crop.bottom = Math.min(1, Math.max(crop.top + minH, crop.bottom + dy));
                break;
            default:
                break;
        }
    }
}
