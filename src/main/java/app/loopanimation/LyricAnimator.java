package app.loopanimation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Lyrics box: the top and bottom fifth of the text fade out through the edge fade shader.
 */
public class LyricAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getEdgeFadeSource());
        engine.initVertexBuffer();
    }
}
