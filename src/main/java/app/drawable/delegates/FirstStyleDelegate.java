/*
 * Draws a round-capped stroked arc, 4dp wide, whose start angle turns with the phase while its
 * sweep swells and shrinks once per loop.
 */
package app.drawable.delegates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Loading style 0: an arc that turns once per second and grows and shrinks as it goes.
 */
public class FirstStyleDelegate extends LoopingStyleDelegate {

    FirstStyleDelegate(Context context) {
        super(context, 1000);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * density);
    }

    @Override
    void draw(Canvas canvas, float phase, float cx, float cy, float size) {
        float inset = paint.getStrokeWidth();
        // The sweep runs 40° at phase 0, 290° at phase 0.5 and back to 40° at phase 1.
        float sweep = 40 + 250 * (float) Math.abs(Math.sin(phase * Math.PI));
        // The oval is inset by the stroke width on each side so the stroke stays inside the
        // square; the start angle is phase * 360.
        canvas.drawArc(cx - size / 2 + inset, cy - size / 2 + inset, cx + size / 2 - inset, cy + size / 2 - inset,
                phase * 360, sweep, false, paint);
    }
}
