package app.outanimation;

import app.animation.FlyInAnimator;

/**
 * The whole text flies out to the left (the fly-in played backwards).
 */
public class FlyOutAnimator extends FlyInAnimator {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
