package app.animation;

import easing.Interpolators;

/**
 * The runs pop in one after another: each grows from nothing with a small overshoot over its share
 * of the duration.
 */
public class WordByWord3Animator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        if (local <= 0) {
            run.alpha = 0;
        } else if (local < 1) {
            float scale = Interpolators.holder.easeOutBack(local);
            run.xScale = scale;
            run.yScale = scale;
        }
    }
}
