package app.animation;

import app.transition.LayoutProvider;
import easing.Interpolators;

import java.util.List;

/**
 * The runs fade in one after another, each over its share of the duration.
 */
public class WordByWord2Animator implements LayoutProvider {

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
            if (local < 0) {
                run.alpha = 0;
            } else if (local < 1) {
                run.alpha = Interpolators.holder.easeInOut(local);
            }
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
