package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.drawable.AnimatedDrawableDelegate;

/**
 * Loading style 1: three dots that bounce in turn.
 */
public class SecondStyleDelegate extends AnimatedDrawableDelegate {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    SecondStyleDelegate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        width = 48 * density;
        height = 48 * density;
        paint.setColor(0xFFFF5A5F);
        duration = 900;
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
        float radius = size / 10;
        for (int i = 0; i < 3; i++) {
            float local = phase * 3 - i;
            float lift = local >= 0 && local < 1 ? (float) Math.sin(local * Math.PI) : 0f;
            canvas.drawCircle(cx + (i - 1) * radius * 3, cy - lift * radius * 2, radius, paint);
        }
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
