package app.loopanimation;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * The runs grow by up to 30% in turn, one after another, once per loop.
 */
public class CyclicWordScaleAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            // This run's turn is its share of the loop; the bump rises and falls within it.
            float local = phase * total - i;
            float bump = local >= 0 && local < 1 ? (float) Math.sin(local * Math.PI) : 0f;
            run.xScale = 1 + 0.3f * bump;
            run.yScale = 1 + 0.3f * bump;
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
