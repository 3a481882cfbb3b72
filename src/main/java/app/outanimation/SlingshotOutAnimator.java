package app.outanimation;

import app.animation.SequentialTransformer;

/**
 * The runs swing out one after another (the slingshot-in played backwards).
 */
public class SlingshotOutAnimator extends SequentialTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
