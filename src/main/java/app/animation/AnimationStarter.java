/*
 * Supplies an EffectRenderer whose loadEngine builds a RemoteShaderFilter from an empty list and
 * the slide-up shader source, then initializes that filter's vertex buffer.
 */
package app.animation;

import java.util.Collections;

import filter.RemoteShaderFilter;
import app.transition.EffectRenderer;
import app.transition.ShaderSources;

public class AnimationStarter extends EffectRenderer {

    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getSlideUpSource());
        engine.initVertexBuffer();
    }
}
