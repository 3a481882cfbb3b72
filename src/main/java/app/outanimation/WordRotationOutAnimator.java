package app.outanimation;

import app.animation.SpiralFlyInEffect;

/**
 * The runs spin away one after another (the word rotation-in played backwards).
 */
public class WordRotationOutAnimator extends SpiralFlyInEffect {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
