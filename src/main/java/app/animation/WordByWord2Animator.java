package app.animation;

import easing.Interpolators;

/**
 * The runs fade in one after another, each over its share of the duration.
 */
public class WordByWord2Animator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        if (local < 0) {
            run.alpha = 0;
        } else if (local < 1) {
            run.alpha = Interpolators.holder.easeInOut(local);
        }
    }
}
