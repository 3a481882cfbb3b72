/*
 * Draws a circular percentage indicator: a faint full ring, a white arc that grows clockwise from
 * the top, and the number in the centre. setProgress clamps the value, decides visibility and
 * redraws. The view is hidden until a value from 1 to 99 arrives.
 */
package com.aldatro.video.ui.picselect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round download progress (0..100) over a material item: a ring that fills clockwise with the
 * percentage in the middle. It is shown only while a download runs.
 */
public class CompletedView extends View {
    private int progress;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CompletedView(Context context) {
        this(context, null);
    }

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.parseColor("#66FFFFFF"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Starts hidden; only setProgress makes it visible.
        setVisibility(GONE);
    }

    public int getProgress() {
        return progress;
    }

    /** Shows the progress; at 100 or below 1 the view hides. */
    public void setProgress(int progress) {
        // Values are clamped to 0..100, so setProgress(150) stores 100 and hides the view.
        this.progress = Math.max(0, Math.min(100, progress));
        setVisibility(this.progress > 0 && this.progress < 100 ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so the circle shrinks by one stroke width to keep
        // half a stroke free on each side.
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, ringPaint);
        // Starts at -90 degrees (the top) and sweeps 3.6 degrees per percent, so 25 gives a
        // quarter turn.
        canvas.drawArc(oval, -90, progress * 3.6f, false, progressPaint);
        // Moving the baseline by half of (descent + ascent) centres the text vertically on the
        // view's centre.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
