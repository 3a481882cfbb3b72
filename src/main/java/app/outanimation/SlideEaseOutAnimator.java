package app.outanimation;

import app.animation.SpreadHorizontalTransformer;

/**
 * The runs slide out to the side one after another (the slide-ease-in played backwards).
 */
public class SlideEaseOutAnimator extends SpreadHorizontalTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
