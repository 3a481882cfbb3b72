package app.loopanimation;

/**
 * The runs grow by up to 30% in turn, one after another, once per loop.
 */
public class CyclicWordScaleAnimator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int index, int total, float phase) {
        float bump = turnBump(index, total, phase);
        run.xScale = 1 + 0.3f * bump;
        run.yScale = 1 + 0.3f * bump;
    }
}
