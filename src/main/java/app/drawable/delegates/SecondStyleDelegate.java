/*
 * Draws three dots in a row; each rises and falls once in its own third of the 900 ms loop.
 */
package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Loading style 1: three dots that bounce in turn.
 */
public class SecondStyleDelegate extends LoopingStyleDelegate {

    SecondStyleDelegate(Context context) {
        super(context, 900);
    }

    @Override
    void draw(Canvas canvas, float phase, float cx, float cy, float size) {
        float radius = size / 10;
        for (int i = 0; i < 3; i++) {
            // local is from 0 to 1 during dot i's third of the loop; outside that third the dot
            // rests.
            float local = phase * 3 - i;
            float lift = local >= 0 && local < 1 ? (float) Math.sin(local * Math.PI) : 0f;
            // The centres sit at -3, 0 and 3 radii from cx, and lift raises a dot by up to two
            // radii.
            canvas.drawCircle(cx + (i - 1) * radius * 3, cy - lift * radius * 2, radius, paint);
        }
    }
}
