/*
 * Renders text through one filter built from the alpha-wipe shader source with no URLs, adding no
 * layout, uniforms or textures of its own.
 */
package app.animation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

public class StaticTextEffect extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getAlphaWipeSource());
        engine.initVertexBuffer();
    }
}
