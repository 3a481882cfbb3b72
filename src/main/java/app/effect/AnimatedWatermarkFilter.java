/*
 * Draws a watermark over video frames, with an animation chosen in the fragment shader. The
 * watermark is rendered to a bitmap from the composition and entity at the input frame size,
 * uploaded to a GL texture, and rendered again only when the entity's valid flag is false.
 * onProgramLinked must run before applyUniforms so the uniform locations exist. Each frame,
 * applyUniforms binds the texture and passes its size, animation type, duration and alpha, and
 * onCleanup deletes the texture.
 */
package app.effect;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Size;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.meicam.sdk.NvsCustomVideoFx;

import app.shaders.ShaderSources;
import material.BitmapRenderer;

public class AnimatedWatermarkFilter extends TextureFilter {

    /**
     * -1 means no texture has been uploaded. uploadBitmap generates a new texture only for a
     * negative id and reuses any other id.
     */
    private int watermarkTextureId = -1;
    private int watermarkTextureLocation;
    private int watermarkWidthLocation;
    private int watermarkHeightLocation;
    private int animationDurationLocation;
    private int animationTypeLocation;
    private int alphaLocation;
    /**
     * Pixel size of the last rendered watermark bitmap, kept here because uploadBitmap recycles
     * the bitmap.
     */
    private Size size = new Size(0, 0);

    private int animationType = 1;
    private final WatermarkingEntity entity;
    private final TemplateMediaAssetsComposition composition;

    public AnimatedWatermarkFilter(TemplateMediaAssetsComposition composition, WatermarkingEntity entity) {
        super(GlResources.INSTANCE.getVertexSource(),
                ShaderSources.Companion.getWatermarkAnimationFragment());
        this.entity = entity;
        this.composition = composition;
    }


    /**
     * Uploads the bitmap into textureId, or into a newly generated texture when textureId is
     * negative, and returns the id used. It returns 0 when no texture name is available, or when
     * the bitmap is null, in which case the texture is deleted. The bitmap is recycled, so callers
     * must read anything they need from it first.
     */
    private int uploadBitmap(Bitmap bitmap, int textureId) {
        final int[] objectHandle = new int[1];

        if (textureId < 0) {
            glGenTextures(1, objectHandle, 0);
        } else {
            objectHandle[0] = textureId;
        }

        if (objectHandle[0] == GL_FALSE) {
            return 0;
        }
        if (bitmap == null) {
            glDeleteTextures(1, objectHandle, 0);
            return 0;
        }

        glBindTexture(GL_TEXTURE_2D, objectHandle[0]);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glTexImage2D
                (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GL_TEXTURE_2D);
        bitmap.recycle();
        glBindTexture(GL_TEXTURE_2D, 0);

        return objectHandle[0];
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // The valid flag acts as a dirty marker. It is set true before rendering so the watermark
        // is built once, and only a later false value rebuilds it at the current frame size.
        if (!entity.isValid()) {
            entity.setValid(true);
            Bitmap watermarkBitmap = BitmapRenderer.getInstance().renderWatermark(composition, entity, new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height));
            size = new Size(watermarkBitmap.getWidth(), watermarkBitmap.getHeight());
            watermarkTextureId = uploadBitmap(watermarkBitmap, watermarkTextureId);
        }

        if (watermarkTextureId <= -1) {
            return;
        }
        switch (entity.getType()) {
            case Watermarking06:
                animationType = 6;
                break;
            case Watermarking08:
                animationType = 8;
                break;
            default:
                animationType = 1;
                break;
        }

        // The sampler uniform takes the unit index 29, not the texture id, so it must match the
        // unit made active here.
        glActiveTexture(GLES20.GL_TEXTURE29);
        glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTextureId);
        glUniform1i(watermarkTextureLocation, 29);
        glUniform1f(watermarkWidthLocation, size.getWidth());
        glUniform1f(watermarkHeightLocation, size.getHeight());
        glUniform1f(animationDurationLocation, entity.animationDuration);
        glUniform1i(animationTypeLocation, animationType);
        glUniform1f(alphaLocation, entity.getAlpha());
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        watermarkTextureLocation = glGetUniformLocation(program, "watermarkTexture");
        watermarkWidthLocation = glGetUniformLocation(program, "watermarkWidth");
        watermarkHeightLocation = glGetUniformLocation(program, "watermarkHeight");
        animationDurationLocation = glGetUniformLocation(program, "animationDuration");
        animationTypeLocation = glGetUniformLocation(program, "animationType");
        alphaLocation = glGetUniformLocation(program, "alpha");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        if (watermarkTextureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{watermarkTextureId}, 0);
            watermarkTextureId = -1;
        }
    }
}
