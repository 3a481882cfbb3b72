package app.outanimation;

import app.animation.StaggeredLayoutTransformer;

/**
 * The runs spring away in a staggered order (the random spring-in played backwards).
 */
public class RandomSpringOutAnimator extends StaggeredLayoutTransformer {
    @Override
    public RenderRequest layout(TextLayout layout) {
        return super.layout(Reversed.of(layout));
    }
}
