/*
 * Draws one disc that grows from a point to half the square's side while its alpha fades to zero
 * over each 1200 ms loop.
 */
package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Loading style 2: a disc that pulses, growing while it fades.
 */
public class ThirdStyleDelegate extends LoopingStyleDelegate {

    ThirdStyleDelegate(Context context) {
        super(context, 1200);
    }

    @Override
    void draw(Canvas canvas, float phase, float cx, float cy, float size) {
        int alpha = paint.getAlpha();
        // At phase 0.5 with alpha 255, the disc is drawn at alpha 127 with radius size/4.
        paint.setAlpha((int) (alpha * (1 - phase)));
        canvas.drawCircle(cx, cy, size / 2 * phase, paint);
        // Restores the base alpha so that the fade does not build up from frame to frame.
        paint.setAlpha(alpha);
    }
}
