package app.loopanimation;

import app.transition.LayoutProvider;
import com.aldatro.video.ui.template.model.Point;

import java.util.List;

/**
 * Glitch shake: ten times per loop every run jumps to a new small offset, different for each run.
 */
public class ByteDanceAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            int frame = (int) (phase * 10);
            int seed = Math.abs((run.textHashCode() + i * 31 + frame * 17) % 9);
            run.offset = new Point((seed % 3 - 1) * 0.03 * run.bounds.width, (seed / 3 - 1) * 0.03 * run.bounds.height);
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
