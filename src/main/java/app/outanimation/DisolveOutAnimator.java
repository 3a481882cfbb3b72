package app.outanimation;

import app.animation.DisolveInAnimator;

/**
 * Dissolves the text away through the noise fade shader.
 */
public class DisolveOutAnimator extends DisolveInAnimator {
    /**
     * Without timing the shader runs from the end of the duration back to its start.
     */
    @Override
    public boolean usesTiming() {
        return false;
    }
}
