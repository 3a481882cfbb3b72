package app.effects;

import app.editor2.ZoomShaders;
import app.effect.TextureFilter;

/**
 * Everything but the choice of the zoom-out shader comes from TextureFilter.
 */
public class ZoomOutEffect extends TextureFilter {
    public ZoomOutEffect() {
        super(ZoomShaders.Companion.getZoomOutShader());
    }
}
