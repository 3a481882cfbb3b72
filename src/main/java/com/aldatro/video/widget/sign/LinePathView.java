/*
 * Records finger strokes as paths and draws them all with one paint that applyPaint sets from the
 * pen, shadow and gradient settings before every draw. Touch events grow the stroke being drawn;
 * lifting the finger ends it and reports whether any stroke exists, as clearCanvas also does.
 * Because the paint is rebuilt on each draw, changing a setting restyles every stroke already
 * drawn, not just later ones. getCacheBitmap draws the same strokes onto a new bitmap.
 */
package com.aldatro.video.widget.sign;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad: finger strokes drawn with the pen colour and width, an optional shadow, and an
 * optional gradient of the chosen shading colours (radial when shading is on, linear across the
 * pad when it is off and two or more colours are chosen).
 */
public class LinePathView extends View {
    /**
     * Every stroke in drawing order; later strokes draw over earlier ones.
     */
    private final List<Path> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke being drawn; null between gestures, so moves without a down are ignored.
     */
    private Path current;
    /**
     * When false, touches are not consumed and go on to the parent.
     */
    private boolean canDrawLine = true;
    private int paintWidth = 10;
    private int penColor = Color.BLACK;
    private int shadowColor = Color.TRANSPARENT;
    /**
     * Blur radius of the shadow; no shadow is drawn unless it is above zero and shadowColor is not
     * fully transparent.
     */
    private float shadowRadio;
    private float shadowDx;
    private float shadowDy;
    private List<Integer> shadowColors = new ArrayList<>();
    /**
     * With two or more colours, picks the radial gradient over the linear one.
     */
    private boolean shading;
    private OnDrawCallback onDrawCallback;

    /** Told whether the pad holds any stroke, after each stroke and after clearing. */
    public interface OnDrawCallback {
        void onDrawChanged(Boolean hasDrawing);
    }

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Drawn in software so the shadow layer set on the paint also shows under path strokes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnDrawCallback(OnDrawCallback callback) {
        this.onDrawCallback = callback;
    }

    public void setCanDrawLine(boolean canDrawLine) {
        this.canDrawLine = canDrawLine;
    }

    public int getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(int paintWidth) {
        this.paintWidth = paintWidth;
        // Redraws at once; the width applies to all strokes, old and new.
        invalidate();
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
        invalidate();
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        // Does not redraw; call refreshShadow after changing the shadow settings.
        this.shadowColor = shadowColor;
    }

    public float getShadowRadio() {
        return shadowRadio;
    }

    public void setShadowRadio(float shadowRadio) {
        this.shadowRadio = shadowRadio;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public void setShadowDx(float shadowDx) {
        this.shadowDx = shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public void setShadowDy(float shadowDy) {
        this.shadowDy = shadowDy;
    }

    /** The live list of shading colours; callers add and remove entries, then re-apply shading. */
    public List<Integer> getShadowColors() {
        return shadowColors;
    }

    public void setShadowColors(List<Integer> shadowColors) {
        // A null list is kept as empty, so getDefaultColors falls back to the pen colour.
        this.shadowColors = shadowColors != null ? shadowColors : new ArrayList<>();
        invalidate();
    }

    /** The gradient colours: the shading colours, or the pen colour alone when none is chosen. */
    public int[] getDefaultColors() {
        // With no colours chosen the result has one entry, which applyPaint draws as a solid
        // colour; chosen colours keep their list order.
        if (shadowColors.isEmpty()) {
            return new int[]{penColor};
        }
        int[] colors = new int[shadowColors.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = shadowColors.get(i);
        }
        return colors;
    }

    public void enableShading() {
        shading = true;
        invalidate();
    }

    public void disableShading() {
        shading = false;
        invalidate();
    }

    /** Re-applies the shadow settings to the strokes. */
    public void refreshShadow() {
        invalidate();
    }


    public void clearCanvas() {
        // Also drops the stroke in progress, so a move before the next down draws nothing.
        paths.clear();
        current = null;
        invalidate();
        notifyDrawChanged();
    }

    /** The strokes alone on a transparent bitmap of the view's size. */
    public Bitmap getCacheBitmap() {
        // Bitmap sizes must be at least 1, so a view not yet laid out gives a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        // Only the strokes are drawn; the rest of the bitmap stays transparent.
        drawStrokes(new Canvas(bitmap));
        return bitmap;
    }

    private void notifyDrawChanged() {
        if (onDrawCallback != null) {
            onDrawCallback.onDrawChanged(!paths.isEmpty());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDrawLine) {
            // Returning false lets the parent handle the gesture, such as dragging a layout.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents from taking over the gesture while the finger draws.
                getParent().requestDisallowInterceptTouchEvent(true);
                current = new Path();
                current.moveTo(x, y);
                // A tap leaves a dot.
                current.lineTo(x + 0.1f, y + 0.1f);
                // Added at down so the stroke shows while it is drawn, but the callback hears of
                // it only when it ends.
                paths.add(current);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                // Reported on up and on cancel alike, so a cancelled stroke still counts as drawn.
                notifyDrawChanged();
                return true;
            default:
                return true;
        }
    }

    private void applyPaint() {
        paint.setStrokeWidth(paintWidth);
        paint.setColor(penColor);
        if (Color.alpha(shadowColor) != 0 && shadowRadio > 0) {
            paint.setShadowLayer(shadowRadio, shadowDx, shadowDy, shadowColor);
        } else {
            paint.clearShadowLayer();
        }
        int[] colors = getDefaultColors();
        // Clamped to at least 1 before layout, since a gradient with zero radius or width cannot
        // be made.
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        // For a 400 x 300 pad and two colours, shading draws a radial gradient from (200, 150) out
        // to radius 200, with points beyond it clamped to the last colour; without shading the
        // colours run left to right across the 400 px width.
        if (colors.length >= 2 && shading) {
            paint.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(w, h) / 2f, colors, null, Shader.TileMode.CLAMP));
        } else if (colors.length >= 2) {
            paint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
        } else {
            paint.setShader(null);
            // One colour only: with shading on, a single chosen shading colour replaces the pen
            // colour; with shading off, the pen colour stays.
            if (shading && !shadowColors.isEmpty()) {
                paint.setColor(shadowColors.get(0));
            }
        }
    }

    private void drawStrokes(Canvas canvas) {
        applyPaint();
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }
}
