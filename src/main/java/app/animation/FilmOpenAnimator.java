package app.animation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Opens the text like a film gate, from the vertical centre line outward, through the erase shader.
 */
public class FilmOpenAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getEraseSource());
        engine.initVertexBuffer();
    }
}
