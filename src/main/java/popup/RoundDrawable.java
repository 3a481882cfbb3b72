/*
 * Fills its bounds with one colour as a rounded rectangle; setAlpha and setColorFilter change the
 * paint and redraw.
 */
package popup;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Solid colour drawable with rounded corners of the given radius (pixels).
 */
public class RoundDrawable extends Drawable {
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundDrawable(int radius, int color) {
        this.radius = radius;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds are copied at each draw, so a resize needs no extra call.
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the corners outside the rounded shape stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
