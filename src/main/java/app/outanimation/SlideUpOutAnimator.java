package app.outanimation;

import app.animation.ShiftUpTransformer;

/**
 * The text slides out vertically (the slide-up-in played backwards).
 */
public class SlideUpOutAnimator extends ShiftUpTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
