/*
 * Lets the user erase parts of the shown image with a finger. While drawing is enabled, each touch
 * gesture becomes a stroke, and onDraw paints every stroke over the image with a clearing paint.
 * Strokes are kept oldest first, so recall drops the newest one and resetImage drops them all.
 * After each finished stroke, recall and reset, the listener is told whether any strokes remain.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView on which the user can wipe parts of the picture away with a finger (the clean tool).
 * Each wipe can be taken back with recall(); the listener learns whether any wipe is left.
 */
public class DecorateImageView extends AppCompatImageView {
    /**
     * Stroke width as seen on screen: at density 3 and scale 2 a stroke is 20 * 3 / 2 = 30 px in
     * view coordinates, which the parent's scaling shows as 60 px, that is 20 dp.
     */
    private static final float BASE_WIDTH_DP = 20f;

    /**
     * The width is fixed when the stroke starts, so a later setScale leaves earlier strokes as
     * they were drawn.
     */
    private static class Stroke {
        final Path path = new Path();
        final float width;

        Stroke(float width) {
            this.width = width;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean canDrawLine;
    private float scale = 1f;
    /**
     * The stroke of the gesture in progress, which is already in strokes; null between gestures.
     */
    private Stroke current;
    private ReCallListener reCallListener;

    public interface ReCallListener {
        void onReCall(boolean empty);
    }

    public DecorateImageView(Context context) {
        this(context, null);
    }

    public DecorateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR turns every pixel under a stroke transparent instead of painting a colour.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setiReCallback(ReCallListener listener) {
        this.reCallListener = listener;
    }

    public void setCanDrawLine(boolean canDrawLine) {
        this.canDrawLine = canDrawLine;
    }

    /** The scale the parent shows this view at; the wipe keeps its on-screen width. */
    public void setScale(float scale) {
        // A zero or negative scale falls back to 1, which also keeps the width division in
        // onTouchEvent finite.
        this.scale = scale <= 0 ? 1f : scale;
    }

    /** Takes back the last wipe. */
    public void recall() {
        // On an empty list nothing is removed, but the listener is still told, with true.
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
        notifyReCall();
    }

    /** Drops every wipe, for a new picture. */
    public void resetImage() {
        strokes.clear();
        current = null;
        invalidate();
        notifyReCall();
    }

    private void notifyReCall() {
        if (reCallListener != null) {
            reCallListener.onReCall(strokes.isEmpty());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDrawLine) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float density = getResources().getDisplayMetrics().density;
                current = new Stroke(BASE_WIDTH_DP * density / scale);
                current.path.moveTo(x, y);
                // The stroke is added at touch-down, so a tap without movement still counts as a
                // stroke for recall and for the listener.
                strokes.add(current);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no current stroke is ignored, as happens after resetImage is called
                // mid-gesture.
                if (current != null) {
                    current.path.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                // The listener hears after every stroke, so the first stroke switches it to not
                // empty.
                notifyReCall();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Image and strokes are drawn into one offscreen layer, so CLEAR erases only what was
        // drawn into that layer before restoreToCount composites it.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            erasePaint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, erasePaint);
        }
        canvas.restoreToCount(save);
    }
}
