package app.animation;

/**
 * Typewriter: the runs appear one after another, each at the start of its share of the duration.
 */
public class WordByWordAnimator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        run.alpha = local < 0 ? 0 : 1;
    }
}
