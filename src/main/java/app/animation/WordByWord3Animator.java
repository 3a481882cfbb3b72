package app.animation;

import app.transition.LayoutProvider;
import easing.Interpolators;

import java.util.List;

/**
 * The runs pop in one after another: each grows from nothing with a small overshoot over its share
 * of the duration.
 */
public class WordByWord3Animator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float duration = layout.height;
        float progress = layout.width;
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        if (total == 0) {
            return new RenderRequest(layout.lines, layout.size);
        }
        // Run i owns the slice from i * step to (i + 1) * step of the duration.
        float step = duration / total;
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            float local = (progress - i * step) / step;
            if (local <= 0) {
                run.alpha = 0;
            } else if (local < 1) {
                float scale = Interpolators.holder.easeOutBack(local);
                run.xScale = scale;
                run.yScale = scale;
            }
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
