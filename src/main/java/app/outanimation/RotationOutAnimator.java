package app.outanimation;

import app.animation.RotateBackTransformer;

/**
 * The text turns away (the rotation-in played backwards).
 */
public class RotationOutAnimator extends RotateBackTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
