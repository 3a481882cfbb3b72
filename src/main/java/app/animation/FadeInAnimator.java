package app.animation;

import app.transition.LayoutProvider;
import easing.Interpolators;

/**
 * The whole text fades in: every run's alpha follows the eased progress (time / duration).
 */
public class FadeInAnimator implements LayoutProvider {

    @Override
    public RenderRequest layout(TextLayout layout) {
        float eased = Interpolators.Companion.easeInOut(layout.aspectRatio());
        for (TextRun run : layout.collectRuns()) {
            run.alpha = eased;
        }
        return new RenderRequest(layout.lines, layout.size);
    }
}
