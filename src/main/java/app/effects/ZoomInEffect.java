package app.effects;

import app.editor2.ZoomShaders;
import app.effect.TextureFilter;

/**
 * Everything but the choice of the zoom-in shader comes from TextureFilter.
 */
public class ZoomInEffect extends TextureFilter {
    public ZoomInEffect() {
        super(ZoomShaders.Companion.getZoomInShader());
    }
}
