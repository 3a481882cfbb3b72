package app.loopanimation;

/**
 * Rock: neighbouring runs tilt against each other, by up to 10 degrees, once per loop.
 */
public class RockAnimator extends RunLoopAnimator {

    @Override
    void animate(TextRun run, int index, int total, float phase) {
        double sway = Math.sin(phase * 2 * Math.PI + (index % 2 == 0 ? 0 : Math.PI));
        run.rotation = (float) (Math.toRadians(10) * sway);
    }
}
