/*
 * Makes each run turn, scale up with easeOutQuart and slide in along x, with runs starting in
 * turn. The returned frame is twice as wide as the layout.
 */
package app.animation;

import android.util.Size;

import app.transition.LayoutProvider;
import easing.Interpolators;

import java.util.List;

public class SpiralFlyInEffect implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        float step = duration / total;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // Run i starts at progress i*step/2 and takes half the duration; with duration 2 and 4
            // runs, run 2 spans progress 0.5 to 1.5.
            float start = (float) ((progress - i * step / 2.0) / (duration / 2));
            float eased = 1.0f - Interpolators.holder.easeOutQuart(start);
            // The slide starts at 1.5 run widths and shrinks to 0 as the eased value rises.
            float distance = (float) (run.bounds.width * eased * 1.5);
            if (start <= 0) {
                run.alpha = 0;
            } else if (!(start >= 1)) {
                float scale = 1.0f - eased;
                run.rotation = (float) (-Math.PI * 2 * eased);
                run.xScale = scale;
                run.yScale = scale;
                run.offset.x = distance;
            }
        }
        return new RenderRequest(layout.lines, new android.util.Size(layout.size.getWidth() * 2, layout.size.getHeight()));
    }

}
