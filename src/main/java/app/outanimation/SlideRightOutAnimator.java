package app.outanimation;

import app.animation.StretchHorizontalTransformer;

/**
 * The text slides out to the right (the slide-right-in played backwards).
 */
public class SlideRightOutAnimator extends StretchHorizontalTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
