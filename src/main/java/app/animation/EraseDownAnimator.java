package app.animation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Wipes the text in from the top down through the vertical wipe shader.
 */
public class EraseDownAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getVerticalWipeSource());
        engine.initVertexBuffer();
    }
}
