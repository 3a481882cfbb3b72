package app.outanimation;

import app.animation.FilmOpenAnimator;

/**
 * Closes the film gate over the text, toward its vertical centre line.
 */
public class FilmOutAnimator extends FilmOpenAnimator {
    /**
     * Without timing the shader runs from the end of the duration back to its start.
     */
    @Override
    public boolean usesTiming() {
        return false;
    }
}
