package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import app.drawable.AnimatedDrawableDelegate;

/**
 * A 48dp loading style drawn with one paint in the accent colour, looping once per duration.
 */
abstract class LoopingStyleDelegate extends AnimatedDrawableDelegate {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startTime;

    LoopingStyleDelegate(Context context, long duration) {
        float density = context.getResources().getDisplayMetrics().density;
        width = 48 * density;
        height = 48 * density;
        paint.setColor(0xFFFF5A5F);
        this.duration = duration;
    }

    @Override
    protected void initAnimator() {
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas, Rect bounds) {
        // How far the current loop has run, 0..1.
        float phase = ((SystemClock.uptimeMillis() - startTime) % duration) / (float) duration;
        draw(canvas, phase, bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()));
    }

    /**
     * Draws the style at the given phase, centred on (cx, cy) in a square of side size.
     */
    abstract void draw(Canvas canvas, float phase, float cx, float cy, float size);

    @Override
    protected void applyAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected void applyColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
