package app.outanimation;

import app.animation.FadeInAnimator;

/**
 * The whole text fades out (the fade-in played backwards).
 */
public class FadeOutAnimator extends FadeInAnimator {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
