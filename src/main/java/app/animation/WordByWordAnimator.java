package app.animation;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * Typewriter: the runs appear one after another, each at the start of its share of the duration.
 */
public class WordByWordAnimator implements LayoutProvider {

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
            run.alpha = local < 0 ? 0 : 1;
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
