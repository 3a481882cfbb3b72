/*
 * Default render effect that draws a GL filter's output texture at its output size, with no
 * rotation and no clip rectangle.
 */
package app.effect;

import com.aldatro.video.ui.template.model.Rect;

import app.shaders.DefaultShaderFactory;
import filter.GlFilter;

/**
 * 默认的渲染效果
 */
public class DefaultShaderEffect extends ShaderEffectBase {

    public DefaultShaderEffect(GlFilter glFilter) {
        // Each getter asks the filter at call time, so a new output size or texture id is picked
        // up without rebuilding the effect.
        super(DefaultShaderFactory.INSTANCE.getDefaultSource(), new ParamProvider() {
            @Override
            public int getHeight() {
                return glFilter.getOutputSize().getHeight();
            }

            @Override
            public int getWidth() {
                return glFilter.getOutputSize().getWidth();
            }

            @Override
            public int getTextureId() {
                return glFilter.getTextureId();
            }

            @Override
            public int getRotation() {
                return 0;
            }

            @Override
            public Rect getClipRect() {
                return null;
            }
        });
    }
}
