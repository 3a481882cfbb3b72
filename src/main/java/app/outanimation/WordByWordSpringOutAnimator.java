package app.outanimation;

import app.animation.RiseFadeEffect;

/**
 * The runs sink away one after another (the word-by-word spring-in played backwards).
 */
public class WordByWordSpringOutAnimator extends RiseFadeEffect {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
