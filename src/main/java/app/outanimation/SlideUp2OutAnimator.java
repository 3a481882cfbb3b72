package app.outanimation;

import app.animation.AnimationStarter;

/**
 * Slides the text out of its box through the slide-up shader (the slide-up-2-in played backwards).
 */
public class SlideUp2OutAnimator extends AnimationStarter {
    /**
     * Without timing the shader runs from the end of the duration back to its start.
     */
    @Override
    public boolean usesTiming() {
        return false;
    }
}
