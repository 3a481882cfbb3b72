/*
 * Extends TextureFilter with a cached watermark texture. onProgramLinked looks up the watermark
 * uniforms after the base ones. applyUniforms renders the entity through BitmapRenderer at the
 * input frame's size, uploads the bitmap, and binds it to unit 3 together with its size, alpha,
 * pattern flag and alignment type. The texture is kept across frames and rebuilt only when it is
 * missing or the entity's valid flag was cleared. onCleanup deletes it.
 */
package app.effect;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.meicam.sdk.NvsCustomVideoFx;

import material.BitmapRenderer;
import filter.GlFilter;

/**
 * Tiles the watermark over the frame with one of the alignment shaders: the rendered watermark is
 * bgImgTexture (bgWidth x bgHeight pixels), drawn with the entity's alpha.
 */
public class WatermarkFilter extends TextureFilter {
    private final TemplateMediaAssetsComposition composition;
    private final WatermarkingEntity entity;
    /**
     * -1 means there is no uploaded watermark.
     */
    private int watermarkTexture = -1;
    /**
     * This is the size of the last uploaded bitmap. It is left unchanged when a render returns
     * null.
     */
    private Size watermarkSize = new Size(0, 0);
    private int textureLocation;
    private int widthLocation;
    private int heightLocation;
    private int alphaLocation;
    private int patternLocation;
    private int typeLocation;

    public WatermarkFilter(TemplateMediaAssetsComposition composition, WatermarkingEntity entity, String fragmentSource) {
        super(GlResources.INSTANCE.getVertexSource(), fragmentSource);
        this.composition = composition;
        this.entity = entity;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        textureLocation = GLES20.glGetUniformLocation(program, "bgImgTexture");
        widthLocation = GLES20.glGetUniformLocation(program, "bgWidth");
        heightLocation = GLES20.glGetUniformLocation(program, "bgHeight");
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
        patternLocation = GLES20.glGetUniformLocation(program, "isPattenImage");
        typeLocation = GLES20.glGetUniformLocation(program, "type");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Rendered again whenever the entity was changed (its valid flag cleared).
        if (watermarkTexture < 0 || !entity.isValid()) {
            // The flag is set before rendering. If the bitmap comes back null, the texture stays
            // -1, so the next frame tries again anyway.
            entity.setValid(true);
            Bitmap bitmap = BitmapRenderer.getInstance().renderWatermark(composition, entity,
                    new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height));
            GlFilter.deleteTexture(watermarkTexture);
            watermarkTexture = -1;
            if (bitmap != null) {
                watermarkSize = new Size(bitmap.getWidth(), bitmap.getHeight());
                watermarkTexture = GlFilter.loadTexture(bitmap);
                bitmap.recycle();
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // When there is no watermark, -1 becomes 0, which unbinds unit 3 instead of passing an
        // invalid name.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(watermarkTexture, 0));
        GLES20.glUniform1i(textureLocation, 3);
        GLES20.glUniform1f(widthLocation, watermarkSize.getWidth());
        GLES20.glUniform1f(heightLocation, watermarkSize.getHeight());
        // Alpha is forced to 0 when no texture was uploaded, so the shader draws nothing from the
        // empty unit.
        GLES20.glUniform1f(alphaLocation, watermarkTexture > 0 ? entity.getAlpha() : 0f);
        GLES20.glUniform1i(patternLocation, 1);
        // The shader receives the type's position in its enum, so reordering that enum's constants
        // changes which alignment is drawn.
        GLES20.glUniform1i(typeLocation, entity.getType().ordinal());
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(watermarkTexture);
        watermarkTexture = -1;
    }
}
