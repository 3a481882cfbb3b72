package app.animation;

import app.transition.EffectRenderer;
import app.transition.ShaderSources;
import filter.RemoteShaderFilter;

import java.util.Collections;

/**
 * Unfolds the text from its vertical centre line through the split shader.
 */
public class FolderInAnimator extends EffectRenderer {
    @Override
    public void loadEngine() {
        engine = new RemoteShaderFilter(Collections.emptyList(), ShaderSources.Companion.getSplitSource());
        engine.initVertexBuffer();
    }
}
