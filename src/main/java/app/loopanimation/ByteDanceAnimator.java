package app.loopanimation;

import com.aldatro.video.ui.template.model.Point;

/**
 * Glitch shake: ten times per loop every run jumps to a new small offset, different for each run.
 */
public class ByteDanceAnimator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int index, int total, float phase) {
        int frame = (int) (phase * 10);
        int seed = Math.abs((run.textHashCode() + index * 31 + frame * 17) % 9);
        run.offset = new Point((seed % 3 - 1) * 0.03 * run.bounds.width, (seed / 3 - 1) * 0.03 * run.bounds.height);
    }
}
