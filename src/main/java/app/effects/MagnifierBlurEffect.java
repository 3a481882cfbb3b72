package app.effects;

import android.util.Size;

import app.effect.GlResources;
import app.effect.TextureFilter;
import app.editor2.LensShaders;

import com.aldatro.video.ui.template.model.VideoEffects;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.FactorFilter;
import filter.MagnifierFilter;

/**
 * Two passes: a horizontal blur of the input frame, then the lens shader draws the original frame
 * with that blurred texture.
 */
public class MagnifierBlurEffect extends TextureFilter {
    private final MagnifierFilter magnifierFilter;
    private final FactorFilter factorFilter = new FactorFilter(GlResources.Companion.getHorizontalBlurShader());
    private final VideoEffects.Magnifier magnifier;
    private final Size size;

    public MagnifierBlurEffect(VideoEffects.Magnifier magnifier, Size size) {
        this.magnifier = magnifier;
        this.size = size;
        this.magnifierFilter = new MagnifierFilter(LensShaders.INSTANCE.getBlurredLensShader(), magnifier);
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        factorFilter.release();
        magnifierFilter.release();
    }

    @Override
    public void onInit() {
        super.onInit();
        factorFilter.initVertexBuffer();
        magnifierFilter.initVertexBuffer();
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        factorFilter.initProgram();
        magnifierFilter.initProgram();
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        super.onRender(renderContext);
        // With no magnifier, only the base render runs.
        if(magnifier == null)
            return;
        factorFilter.prepareTexture(size.getWidth(), size.getHeight());
        // Blur is scaled by 4, so blur 0.5 gives factor 2.
        factorFilter.factor = magnifier.blur * 4f;
        factorFilter.draw(
                renderContext.inputVideoFrame.texId,
                factorFilter.getTextureId(),
                size,
                size);
        magnifierFilter.prepareTexture(size.getWidth(), size.getHeight());
        // The lens pass reads the blur pass's output, so factorFilter must draw first.
        magnifierFilter.setBlurredTextureId(factorFilter.outputTexture);
        magnifierFilter.draw(
                renderContext.inputVideoFrame.texId,
                renderContext.outputVideoFrame.texId,
                size,
                size);
    }
}
