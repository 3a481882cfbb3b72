package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.drawable.AnimatedDrawableDelegate;

/**
 * Loading style 0: an arc that turns once per second and grows and shrinks as it goes.
 */
public class FirstStyleDelegate extends AnimatedDrawableDelegate {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    FirstStyleDelegate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        width = 48 * density;
        height = 48 * density;
        paint.setColor(0xFFFF5A5F);
        duration = 1000;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * density);
    }

    @Override
    protected void initAnimator() {
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * How far the current loop has run, 0..1.
     */
    private float phase() {
        return ((SystemClock.uptimeMillis() - startTime) % duration) / (float) duration;
    }

    @Override
    protected void onDraw(Canvas canvas, Rect bounds) {
        float phase = phase();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float size = Math.min(bounds.width(), bounds.height());
        float inset = paint.getStrokeWidth();
        float sweep = 40 + 250 * (float) Math.abs(Math.sin(phase * Math.PI));
        canvas.drawArc(cx - size / 2 + inset, cy - size / 2 + inset, cx + size / 2 - inset, cy + size / 2 - inset,
                phase * 360, sweep, false, paint);
    }

    @Override
    protected void applyAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected void applyColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
