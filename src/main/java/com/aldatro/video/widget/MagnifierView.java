/*
 * Edits a magnifier circle over the video preview by touch. The model keeps the centre as
 * fractions of the view and the size as a fraction of the shorter side; onDraw turns these into
 * pixels and onTouchEvent changes them in place. One finger moves the centre, and a second finger
 * scales the size by the change in distance between the first two pointers. Every move redraws and
 * passes the same model instance to the listener, between onStart on the first touch and onStop on
 * release or cancel.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.VideoEffects;

/**
 * Editing frame of the magnifier effect over the preview: a dashed circle at the magnifier's
 * centre (relative 0..1 coordinates) whose radius is its size. One finger moves it, two fingers
 * resize it; the magnifier model is updated and the listener told on every change.
 */
public class MagnifierView extends View {
    private final VideoEffects.EffectsType type;
    private final VideoEffects.Magnifier magnifier;
    private final Size videoSize;
    private final OnMagnifierListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY, lastSpan;

    public interface OnMagnifierListener {
        void onMagnifierChanged(VideoEffects.Magnifier magnifier);

        void onStart();

        void onStop();
    }

    public MagnifierView(Context context, VideoEffects.EffectsType type, VideoEffects.Magnifier magnifier, Size videoSize, OnMagnifierListener listener) {
        super(context);
        this.type = type;
        // The given model is changed in place, so the caller's object sees every edit; a null gets
        // a fresh model instead.
        this.magnifier = magnifier != null ? magnifier : new VideoEffects.Magnifier();
        this.videoSize = videoSize;
        this.listener = listener;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        if (this.magnifier.point == null) {
            this.magnifier.point = new Point(0.5f, 0.5f);
        }
    }

    /**
     * Before layout the view size is 0, so the video size is used when one was given; after layout
     * the view size always wins.
     */
    private float contentWidth() {
        return videoSize != null && getWidth() == 0 ? videoSize.getWidth() : getWidth();
    }

    private float contentHeight() {
        return videoSize != null && getHeight() == 0 ? videoSize.getHeight() : getHeight();
    }

    /**
     * The radius is the size times half the shorter side. For example, size 0.5 on a 1080x1920
     * view gives 0.5 * 1080 / 2 = 270 px.
     */
    private float radius() {
        return magnifier.size * Math.min(contentWidth(), contentHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = Color.WHITE;
        if (!TextUtils.isEmpty(magnifier.color)) {
            try {
                color = Color.parseColor(magnifier.color);
            } catch (IllegalArgumentException ignored) {
            }
        }
        paint.setColor(color);
        // An empty or unparsable colour leaves the circle white, and dash and gap are each kept at
        // least 1 px so zero or negative model widths still draw a dashed line.
        paint.setPathEffect(new DashPathEffect(new float[]{Math.max(1, magnifier.dashLineWidth), Math.max(1, magnifier.dashGapWidth)}, 0));
        float cx = magnifier.point.x * getWidth();
        float cy = magnifier.point.y * getHeight();
        canvas.drawCircle(cx, cy, radius(), paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before layout the relative deltas below would divide by zero, so touches are refused.
        if (getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) listener.onStart();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger records the starting distance between the first two pointers for
                // the pinch.
                lastSpan = span(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float span = span(event);
                    // lastSpan is 0 after a finger lifts, and this check skips the ratio instead
                    // of dividing by it. For example, size 0.4 with the span going from 200 px to
                    // 300 px becomes 0.6, then clamped to 0.05..1.
                    if (lastSpan > 0) {
                        float size = magnifier.size * span / lastSpan;
                        magnifier.size = Math.max(0.05f, Math.min(1f, size));
                    }
                    lastSpan = span;
                } else {
                    // Pixel deltas become fractions of the view, so a 108 px drag on a 1080 px
                    // wide view moves the centre by 0.1; the centre is then clamped to 0..1.
                    float dx = (event.getX() - lastX) / getWidth();
                    float dy = (event.getY() - lastY) / getHeight();
                    magnifier.point.x = Math.max(0f, Math.min(1f, magnifier.point.x + dx));
                    magnifier.point.y = Math.max(0f, Math.min(1f, magnifier.point.y + dy));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                if (listener != null) listener.onMagnifierChanged(magnifier);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = 0;
                // After a pointer lifts, tracking moves to the other of the first two pointers, so
                // the next one-finger move does not jump by the distance between the fingers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStop();
                return true;
            default:
                return true;
        }
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
