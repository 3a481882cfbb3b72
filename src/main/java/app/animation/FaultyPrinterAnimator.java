package app.animation;

/**
 * A faulty printer: each run flickers on and off during its share of the duration, then stays on.
 */
public class FaultyPrinterAnimator extends RunInTurnAnimator {

    @Override
    void animate(TextRun run, float local) {
        if (local < 0) {
            run.alpha = 0;
        } else if (local < 1) {
            // Three on/off blinks across the slice, on for the last sixth.
            run.alpha = ((int) (local * 6)) % 2 == 0 ? 0.2f : 1f;
        }
    }
}
