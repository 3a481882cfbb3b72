package app.loopanimation;

import app.transition.LayoutProvider;

import java.util.List;

/**
 * Rock: neighbouring runs tilt against each other, by up to 10 degrees, once per loop.
 */
public class RockAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float phase = LoopClock.phase(layout);
        List<TextRun> runs = layout.collectRuns();
        int total = runs.size();
        for (int i = 0; i < total; i++) {
            TextRun run = runs.get(i);
            double sway = Math.sin(phase * 2 * Math.PI + (i % 2 == 0 ? 0 : Math.PI));
            run.rotation = (float) (Math.toRadians(10) * sway);
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
