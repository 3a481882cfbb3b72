package app.effect;

import com.meicam.sdk.NvsCustomVideoTransition;

/**
 * A transition with its own vertex shader whose subclasses prepare each frame (onPrepare, before
 * drawing) and bind extra images (bindUniforms, with the program in use).
 */
public class ImageEffectBase extends TransitionSizeFilter {

    public ImageEffectBase(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
    }

    @Override
    public void onRender(NvsCustomVideoTransition.RenderContext renderContext) {
        onPrepare(renderContext);
        super.onRender(renderContext);
    }

    @Override
    public final void applyUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
        bindUniforms(renderContext);
    }

    public void onPrepare(NvsCustomVideoTransition.RenderContext renderContext) {
    }

    public void bindUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
    }
}
