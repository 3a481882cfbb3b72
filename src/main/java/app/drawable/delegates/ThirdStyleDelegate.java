package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.drawable.AnimatedDrawableDelegate;

/**
 * Loading style 2: a disc that pulses, growing while it fades.
 */
public class ThirdStyleDelegate extends AnimatedDrawableDelegate {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    ThirdStyleDelegate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        width = 48 * density;
        height = 48 * density;
        paint.setColor(0xFFFF5A5F);
        duration = 1200;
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
        int alpha = paint.getAlpha();
        paint.setAlpha((int) (alpha * (1 - phase)));
        canvas.drawCircle(cx, cy, size / 2 * phase, paint);
        paint.setAlpha(alpha);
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
