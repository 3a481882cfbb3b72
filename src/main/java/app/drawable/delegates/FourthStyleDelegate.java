/*
 * Draws eight dots evenly spaced on a circle; the dot at the lead position is fully opaque and
 * each dot behind it is fainter by one eighth.
 */
package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Loading style 3: a ring of eight dots whose bright spot runs round once per second.
 */
public class FourthStyleDelegate extends LoopingStyleDelegate {

    FourthStyleDelegate(Context context) {
        super(context, 1000);
    }

    @Override
    void draw(Canvas canvas, float phase, float cx, float cy, float size) {
        int alpha = paint.getAlpha();
        float radius = size / 12;
        // lead runs from 0 to 7 as the phase goes from 0 to 1.
        int lead = (int) (phase * 8);
        for (int i = 0; i < 8; i++) {
            double angle = 2 * Math.PI * i / 8;
            // Adding 8 keeps the distance behind the lead from 0 to 7 even when i is greater than
            // lead.
            int behind = (lead - i + 8) % 8;
            // Integer alpha: the lead dot keeps alpha, and the dot 7 places behind gets alpha/8,
            // which is 31 when alpha is 255.
            paint.setAlpha(alpha * (8 - behind) / 8);
            canvas.drawCircle(cx + (float) Math.cos(angle) * (size / 2 - radius), cy + (float) Math.sin(angle) * (size / 2 - radius), radius, paint);
        }
        // Restores the base alpha so later draws and setAlpha calls start from it.
        paint.setAlpha(alpha);
    }
}
