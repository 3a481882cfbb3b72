package app.animation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Brings the text in from a zoom blur that clears as time runs.
 */
public class BlurInAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getZoomBlurSource());
        engine.initVertexBuffer();
    }
}
