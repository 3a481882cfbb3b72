package app.effects;

import android.opengl.GLES20;
import android.util.Size;

import app.editor2.ViewUtils;
import app.effect.GlResources;
import app.effect.TextureFilter;
import app.shaders.MosaicShaderKeys;

import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.FactorFilter;

/**
 * Blurs the frame with two passes, then the mosaic shader combines the blurred texture with the
 * input inside a moving region.
 */
public class MosaicEffect extends TextureFilter {
    private final MosaicLayer layer;
    private final Size size;
    private int blurTextureLocation;
    private int xLocation;
    private int yLocation;
    private int widthLocation;
    private int heightLocation;
    private final FactorFilter horizontalPass;
    private final FactorFilter verticalPass;


    public MosaicEffect(MosaicLayer layer, Size size) {
        super(MosaicShaderKeys.Companion.getMosaicShader());
        this.horizontalPass = new FactorFilter(GlResources.Companion.getHorizontalBlurShader());
        this.verticalPass = new FactorFilter(GlResources.Companion.getVerticalBlurShader());
        this.layer = layer;
        this.size = size;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Unit 2 must match the value given to blurTexture. Change both together.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, verticalPass.getTextureId());
        GLES20.glUniform1i(blurTextureLocation, 2);
        // The display rect is in pixels of the constructor size and is normalized to 0..1. On a
        // 1000-wide size, x 100 and width 200 become 0.1 and 0.2.
        Rect rect = layer.displayRect(size, renderContext.effectTime);

        Rect region = new Rect(
                rect.x / size.getWidth(),
                rect.y / size.getHeight(),
                rect.width / size.getWidth(),
                rect.height / size.getHeight());
        // flip to OpenGL's bottom-left origin
        region.y = (float) (1.0 - region.y - region.height);
        // After the flip, y 0.1 with height 0.3 becomes 0.6.
        GLES20.glUniform1f(xLocation, region.x);
        GLES20.glUniform1f(yLocation, region.y);
        GLES20.glUniform1f(widthLocation, region.width);
        GLES20.glUniform1f(heightLocation, region.height);


    }

    @Override
    public void onProgramLinked(int programHandle) {
        super.onProgramLinked(programHandle);
        blurTextureLocation = GLES20.glGetUniformLocation(programHandle, "blurTexture");
        xLocation = GLES20.glGetUniformLocation(programHandle, "x");
        yLocation = GLES20.glGetUniformLocation(programHandle, "y");
        widthLocation = GLES20.glGetUniformLocation(programHandle, "width");
        heightLocation = GLES20.glGetUniformLocation(programHandle, "height");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        horizontalPass.release();
        verticalPass.release();
    }

    @Override
    public void onInit() {
        super.onInit();
        horizontalPass.initVertexBuffer();
        verticalPass.initVertexBuffer();
    }

    @Override
    public void onPreloadResources() {
        super.onPreloadResources();
        horizontalPass.initProgram();
        verticalPass.initProgram();
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        float mosaic = ViewUtils.getKeyframeValue(
                layer.asset.keyframes,
                renderContext.effectTime,
                layer.numOfGrid);
        // A keyframe value of 50 gives factor 50 / 100 * 3 = 1.5 for both passes.
        float factor = mosaic / 100f * 3f;
        horizontalPass.factor = factor;
        verticalPass.factor = factor;
        // This local size comes from the input frame and drives the blur. The region in
        // applyUniforms is still normalized against the field size.
        Size size = new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
        horizontalPass.prepareTexture(size.getWidth(), size.getHeight());
        horizontalPass.draw(
                renderContext.inputVideoFrame.texId,
                horizontalPass.getTextureId(),
                size, size);
        verticalPass.prepareTexture(size.getWidth(), size.getHeight());
        verticalPass.draw(
                horizontalPass.outputTexture,
                verticalPass.getTextureId(),
                size, size);
        // The base render runs last, so both blur passes are finished before the mosaic shader
        // samples the vertical pass's texture.
        super.onRender(renderContext);
    }
}
