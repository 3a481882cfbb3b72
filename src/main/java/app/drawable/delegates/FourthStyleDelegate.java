package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.drawable.AnimatedDrawableDelegate;

/**
 * Loading style 3: a ring of eight dots whose bright spot runs round once per second.
 */
public class FourthStyleDelegate extends AnimatedDrawableDelegate {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    FourthStyleDelegate(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        width = 48 * density;
        height = 48 * density;
        paint.setColor(0xFFFF5A5F);
        duration = 1000;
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
        float radius = size / 12;
        int lead = (int) (phase * 8);
        for (int i = 0; i < 8; i++) {
            double angle = 2 * Math.PI * i / 8;
            int behind = (lead - i + 8) % 8;
            paint.setAlpha(alpha * (8 - behind) / 8);
            canvas.drawCircle(cx + (float) Math.cos(angle) * (size / 2 - radius), cy + (float) Math.sin(angle) * (size / 2 - radius), radius, paint);
        }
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
