/*
 * The static drawShape and buildPath turn a module's settings into paints and an outline for any
 * rectangle; onDraw calls them with the view's own bounds. The module object is held, not copied,
 * so changes made to its fields show on the next invalidate. One finger drags the view by changing
 * its translation, while a two-finger pinch changes its layout size and keeps its centre in place.
 * Touch-down runs the listener set by the parent, which is how a shape becomes selected.
 */
package com.aldatro.video.ui.edit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.aldatro.video.model.ImageShapeModule;

/**
 * One shape placed on the picture. It draws its module's shape (stroke, fill, alpha, dash gap)
 * inside its bounds; one finger moves it, two fingers resize it. Tapping it selects it.
 */
public class ImageShapeItemView extends View {
    private final ImageShapeModule shapeModule;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selectedShape;
    private boolean drawFrame = true;
    /**
     * lastRawX and lastRawY are the drag finger's screen position; lastSpan is the pinch distance,
     * 0 when no pinch is under way.
     */
    private float lastRawX, lastRawY, lastSpan;
    private Runnable onTouchedListener;

    public ImageShapeItemView(Context context, ImageShapeModule shapeModule) {
        super(context);
        this.shapeModule = shapeModule;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2);
        framePaint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
    }

    public ImageShapeModule getShapeModule() {
        return shapeModule;
    }

    void setOnTouchedListener(Runnable listener) {
        this.onTouchedListener = listener;
    }

    void setShapeSelected(boolean selected) {
        this.selectedShape = selected;
        invalidate();
    }

    void setDrawFrame(boolean drawFrame) {
        this.drawFrame = drawFrame;
    }

    /**
     * Null or unparsable strings give the fallback colour.
     */
    static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException | NullPointerException e) {
            return fallback;
        }
    }

    /** Sets up the paints from the module and draws its shape into the rectangle. */
    static void drawShape(Canvas canvas, ImageShapeModule module, RectF rect, Paint strokePaint, Paint fillPaint) {
        // Module alpha is a percent, clamped and mapped to 0..255: 40 gives round(102.0) = 102.
        int alpha = Math.round(Math.max(0, Math.min(100, module.alpha)) * 2.55f);
        float stroke = Math.max(1, module.strokeWidth);
        RectF inner = new RectF(rect);
        // Inset by half the stroke so the outline's outer edge stays inside the rectangle.
        inner.inset(stroke / 2, stroke / 2);
        Path path = buildPath(module.mode, inner);
        fillPaint.setColor(parseColor(module.fillColor, Color.TRANSPARENT));
        // Module alpha scales the colour's own alpha: a colour with alpha 128 at module alpha 100
        // stays 128 * 255 / 255 = 128.
        fillPaint.setAlpha(Color.alpha(fillPaint.getColor()) * alpha / 255);
        strokePaint.setColor(parseColor(module.strokeColor, Color.WHITE));
        strokePaint.setAlpha(Color.alpha(strokePaint.getColor()) * alpha / 255);
        strokePaint.setStrokeWidth(stroke);
        // Dashes are twice the stroke width long with the module's gap between them; a gap of 0 or
        // less draws a solid line.
        strokePaint.setPathEffect(module.strokeGapWidth > 0
                ? new DashPathEffect(new float[]{stroke * 2, module.strokeGapWidth}, 0) : null);
        // Line and arrow modes are open paths and are never filled.
        if (!isOpen(module.mode)) {
            canvas.drawPath(path, fillPaint);
        }
        canvas.drawPath(path, strokePaint);
    }

    private static boolean isOpen(int mode) {
        return mode == 9 || mode == 10 || mode == 11;
    }

    /**
     * Outline of a shape mode: 0 rectangle, 1 rounded rectangle, 2 ellipse, 3 triangle,
     * 4 diamond, 5 pentagon, 6 hexagon, 7 star, 8 heart, 9 line, 10 arrow, 11 double arrow,
     * 12 speech bubble, 13 circle.
     */
    static Path buildPath(int mode, RectF r) {
        Path path = new Path();
        float cx = r.centerX();
        float cy = r.centerY();
        switch (mode) {
            case 1:
                // Corner radii are a sixth of the width and a sixth of the height.
                path.addRoundRect(r, r.width() / 6, r.height() / 6, Path.Direction.CW);
                break;
            case 2:
                path.addOval(r, Path.Direction.CW);
                break;
            case 3:
                path.moveTo(cx, r.top);
                path.lineTo(r.right, r.bottom);
                path.lineTo(r.left, r.bottom);
                path.close();
                break;
            case 4:
                path.moveTo(cx, r.top);
                path.lineTo(r.right, cy);
                path.lineTo(cx, r.bottom);
                path.lineTo(r.left, cy);
                path.close();
                break;
            case 5:
                polygon(path, r, 5, 0f);
                break;
            case 6:
                polygon(path, r, 6, 0f);
                break;
            case 7:
                star(path, r);
                break;
            case 8:
                // Heart starts at the dip 30% down, curves out to the left edge at 35%, down to
                // the bottom point, mirrors on the right and returns to the dip.
                path.moveTo(cx, r.top + r.height() * 0.3f);
                path.cubicTo(cx, r.top, r.left, r.top, r.left, r.top + r.height() * 0.35f);
                path.cubicTo(r.left, r.top + r.height() * 0.65f, cx, r.top + r.height() * 0.8f, cx, r.bottom);
                path.cubicTo(cx, r.top + r.height() * 0.8f, r.right, r.top + r.height() * 0.65f, r.right, r.top + r.height() * 0.35f);
                path.cubicTo(r.right, r.top, cx, r.top, cx, r.top + r.height() * 0.3f);
                path.close();
                break;
            case 9:
                path.moveTo(r.left, cy);
                path.lineTo(r.right, cy);
                break;
            case 10:
            case 11:
                // Head length is a third of the shorter side; the heads are separate subpaths
                // started by moveTo.
                float head = Math.min(r.width(), r.height()) / 3;
                path.moveTo(r.left, cy);
                path.lineTo(r.right, cy);
                path.moveTo(r.right - head, cy - head);
                path.lineTo(r.right, cy);
                path.lineTo(r.right - head, cy + head);
                if (mode == 11) {
                    path.moveTo(r.left + head, cy - head);
                    path.lineTo(r.left, cy);
                    path.lineTo(r.left + head, cy + head);
                }
                break;
            case 12:
                RectF body = new RectF(r.left, r.top, r.right, r.top + r.height() * 0.75f);
                path.addRoundRect(body, body.height() / 4, body.height() / 4, Path.Direction.CW);
                // The tail starts 1 px above the body's bottom so it overlaps the body and no seam
                // shows between them.
                path.moveTo(r.left + r.width() * 0.25f, body.bottom - 1);
                path.lineTo(r.left + r.width() * 0.2f, r.bottom);
                path.lineTo(r.left + r.width() * 0.45f, body.bottom - 1);
                path.close();
                break;
            case 13:
                // Uses the shorter side so the circle stays round in a non-square rectangle,
                // unlike mode 2, which stretches to an ellipse.
                float radius = Math.min(r.width(), r.height()) / 2;
                path.addCircle(cx, cy, radius, Path.Direction.CW);
                break;
            // Mode 0 and any unlisted mode draw the plain rectangle.
            default:
                path.addRect(r, Path.Direction.CW);
                break;
        }
        return path;
    }

    private static void polygon(Path path, RectF r, int sides, float startAngle) {
        float rx = r.width() / 2;
        float ry = r.height() / 2;
        for (int i = 0; i < sides; i++) {
            // Corners lie on the ellipse inside r, the first at the top (-90 degrees) and the rest
            // evenly spaced: a pentagon's are 72 degrees apart.
            double a = Math.toRadians(startAngle - 90 + i * 360.0 / sides);
            float x = (float) (r.centerX() + rx * Math.cos(a));
            float y = (float) (r.centerY() + ry * Math.sin(a));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    private static void star(Path path, RectF r) {
        float rx = r.width() / 2;
        float ry = r.height() / 2;
        for (int i = 0; i < 10; i++) {
            double a = Math.toRadians(-90 + i * 36);
            // Ten points 36 degrees apart alternate between the outer ellipse and one at 0.4 of
            // its radii, giving a five-pointed star.
            float k = i % 2 == 0 ? 1f : 0.4f;
            float x = (float) (r.centerX() + rx * k * Math.cos(a));
            float y = (float) (r.centerY() + ry * k * Math.sin(a));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        drawShape(canvas, shapeModule, rect, strokePaint, fillPaint);
        if (selectedShape && drawFrame) {
            // Inset by 1 px so the 2 px frame line is not half cut off at the view's edge.
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, framePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, since view-local ones shift as the view moves under the
                // finger.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Every touch-down tells the parent, which selects this shape.
                if (onTouchedListener != null) {
                    onTouchedListener.run();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = span(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    // Size changes by the ratio of spans: fingers moving from 100 to 110 px apart
                    // grow the view by 1.1; with no previous span nothing is resized.
                    if (lastSpan > 0) {
                        resize(span / lastSpan);
                    }
                    lastSpan = span;
                } else {
                    // Drags by the finger's screen movement since the last event.
                    setX(getX() + event.getRawX() - lastRawX);
                    setY(getY() + event.getRawY() - lastRawY);
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                // Picks the other of the first two pointers as the finger left on the view.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                // Screen offset of the view (raw minus local for the event's main pointer) plus
                // the remaining finger's local position gives its screen position, so dragging
                // carries on from that finger without a jump.
                lastRawX = event.getRawX() - event.getX() + event.getX(remaining);
                lastRawY = event.getRawY() - event.getY() + event.getY(remaining);
                return true;
            default:
                return true;
        }
    }

    private void resize(float factor) {
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        // Neither side shrinks below 24 dp.
        int minSize = (int) (24 * getResources().getDisplayMetrics().density);
        int newWidth = Math.max(minSize, Math.round(getWidth() * factor));
        int newHeight = Math.max(minSize, Math.round(getHeight() * factor));
        // Moves by half the growth so the centre stays put: a width going from 100 to 110 shifts
        // the view 5 px left.
        setX(getX() - (newWidth - getWidth()) / 2f);
        setY(getY() - (newHeight - getHeight()) / 2f);
        params.width = newWidth;
        params.height = newHeight;
        // Setting the layout params requests a layout at the new size.
        setLayoutParams(params);
    }

    private static float span(MotionEvent event) {
        // Measures between the first two pointers.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
