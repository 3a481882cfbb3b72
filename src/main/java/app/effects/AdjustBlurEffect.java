package app.effects;

import android.util.Size;

import app.effect.GlResources;
import app.effect.TextureFilter;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.meicam.sdk.NvsCustomVideoFx;

import app.editor2.ViewUtils;

import filter.FactorFilter;
import filter.GlFilter;

/**
 * Separable blur: a horizontal pass into its own texture, a vertical pass over that result, then a
 * copy pass into the output frame.
 */
public class AdjustBlurEffect extends TextureFilter {
    private final FactorFilter horizontalBlur;
    private final FactorFilter verticalBlur;
    private final VideoAdjust adjust;
    private final GlFilter outputPass;
    private final TemplateMediaAssetsComposition composition;
    public AdjustBlurEffect(TemplateMediaAssetsComposition composition, VideoAdjust adjust) {
        super(GlResources.Companion.getHorizontalBlurShader());
        this.outputPass = new GlFilter(GlResources.Companion.getCopyShader());
        this.horizontalBlur = new FactorFilter(GlResources.Companion.getHorizontalBlurShader());
        this.verticalBlur = new FactorFilter(GlResources.Companion.getVerticalBlurShader());
        this.composition = composition;
        this.adjust = adjust;
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        horizontalBlur.release();
        verticalBlur.release();
        outputPass.release();
    }

    @Override
    public void onInit() {
        super.onInit();
        horizontalBlur.initVertexBuffer();
        verticalBlur.initVertexBuffer();
        outputPass.initVertexBuffer();
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        horizontalBlur.initProgram();
        verticalBlur.initProgram();
        outputPass.initProgram();
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        double blur = ViewUtils.getAdjustValue(null, composition, adjust, renderContext.effectTime, "blur");
        // The blur value at the current effect time is scaled by 1.5, so 2.0 gives factor 3.0.
        // Both passes get the same factor.
        float factor = (float) blur * 1.5f;
        horizontalBlur.factor = factor;
        verticalBlur.factor = factor;
        // Size is taken from the input frame on every render, so the intermediate textures follow
        // the frame size.
        Size size = new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
        horizontalBlur.prepareTexture(size.getWidth(), size.getHeight());
        horizontalBlur.draw(
                renderContext.inputVideoFrame.texId,
                horizontalBlur.getTextureId(),
                size, size);
        verticalBlur.prepareTexture(size.getWidth(), size.getHeight());
        // The vertical pass reads the horizontal pass's output, so the order of the two draws
        // matters.
        verticalBlur.draw(
                horizontalBlur.outputTexture,
                verticalBlur.getTextureId(),
                size, size);
        // The copy pass has no prepareTexture and draws straight into the output frame texture.
        outputPass.draw(verticalBlur.getTextureId(),
                renderContext.outputVideoFrame.texId,
                size, size
        );
    }

}
