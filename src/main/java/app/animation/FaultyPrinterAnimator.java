package app.animation;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * A faulty printer: each run flickers on and off during its share of the duration, then stays on.
 */
public class FaultyPrinterAnimator implements LayoutProvider {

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
                // Three on/off blinks across the slice, on for the last sixth.
                run.alpha = ((int) (local * 6)) % 2 == 0 ? 0.2f : 1f;
            }
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
