/*
 * A Drawable that hands drawing, sizing, alpha, color filter and animation control to an
 * AnimatedDrawableDelegate. On construction it gives the delegate a Callback. Each animation frame
 * calls invalidateDrawable on that callback, which triggers invalidateSelf, then a redraw, and
 * that redraw lands back in delegate.drawAnimated.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class DelegatingAnimatedDrawable extends Drawable implements Animatable {

    private final AnimatedDrawableDelegate delegate;

    /**
     * This forwards requests to this drawable's own Callback, so the delegate never needs a
     * reference to the Drawable.
     */
    private final Callback callback = new Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    };

    /**
     * @param delegate 动画代理类
     */
    public DelegatingAnimatedDrawable(AnimatedDrawableDelegate delegate) {
        this.delegate = delegate;
        // This must happen before start, or frame updates find no callback and nothing is redrawn.
        delegate.setCallback(this.callback);
    }


    @Override
    public void draw(Canvas canvas) {
        // An empty bounds rect, such as one not yet laid out, skips drawing altogether.
        if (!getBounds().isEmpty()) {
            this.delegate.drawAnimated(canvas);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // Casting truncates the float size, so a height of 48.7 reports 48.
        return (int)this.delegate.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)this.delegate.width;
    }

    @Override
    public int getOpacity() {
        // Reporting TRANSLUCENT means the drawable never claims to be opaque, whatever the
        // delegate paints.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return this.delegate.isRunning();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The delegate copies these values into its own Rect, which its drawing later reads.
        this.delegate.updateBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        this.delegate.applyAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.delegate.applyColorFilter(colorFilter);
    }

    @Override
    public void start() {
        this.delegate.startAnimation();
    }

    @Override
    public void stop() {
        this.delegate.stopAnimation();
    }
}
