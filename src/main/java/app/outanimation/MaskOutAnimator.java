package app.outanimation;

import app.animation.StaticTextEffect;

/**
 * Wipes the text away through the alpha wipe shader (the mask-in played backwards).
 */
public class MaskOutAnimator extends StaticTextEffect {
    /**
     * Without timing the shader runs from the end of the duration back to its start.
     */
    @Override
    public boolean usesTiming() {
        return false;
    }
}
