/*
 * Feeds an image chosen per effect time into a TextureFilter shader. onProgramLinked looks up the
 * uniform locations after each link, applyUniforms asks the ImageProvider for the texture, size
 * and blend mode on every render, and onCleanup passes cleanup on to the provider after the base
 * class has cleaned up.
 */
package app.effect;

import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsCustomVideoFx;

/**
 * Shows a sequence of images (frame effects, GIF stickers) handed in by an ImageProvider: the
 * image for the current time is bound as inputImageTexture2 with imageWidth, imageHeight,
 * blendMode, and flipX and flipY from the layer's metadata.
 */
public class ImageFrameEffect extends TextureFilter {

    public interface ImageProvider {
        /**
         * When this is false, applyUniforms never asks for a texture and binds 0 instead.
         */
        boolean isEnabled();

        /**
         * The texture of the image shown at this effect time (microseconds).
         */
        int getTexture(long time);

        void cleanup();

        int getBlendMode();

        int getImageWidth();

        int getImageHeight();
    }

    private final MediaAsset.Metadata metadata;
    private final ImageProvider provider;
    /**
     * Locations from the last link. A uniform the shader does not declare gets -1, and GL ignores
     * glUniform calls on -1, so shaders may leave any of these out.
     */
    private int imageLocation;
    private int imageWidthLocation;
    private int imageHeightLocation;
    private int blendModeLocation;
    private int enabledLocation;
    private int flipXLocation;
    private int flipYLocation;

    public ImageFrameEffect(String fragmentSource, MediaAsset.Metadata metadata, ImageProvider provider) {
        super(fragmentSource);
        this.metadata = metadata;
        this.provider = provider;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        imageLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        imageWidthLocation = GLES20.glGetUniformLocation(program, "imageWidth");
        imageHeightLocation = GLES20.glGetUniformLocation(program, "imageHeight");
        blendModeLocation = GLES20.glGetUniformLocation(program, "blendMode");
        enabledLocation = GLES20.glGetUniformLocation(program, "enabled");
        flipXLocation = GLES20.glGetUniformLocation(program, "flipX");
        flipYLocation = GLES20.glGetUniformLocation(program, "flipY");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        boolean enabled = provider.isEnabled();
        // The provider is asked for a texture only while it is enabled. The enabled uniform is 1
        // only when the provider is on and returned a positive id. For example, a returned -1
        // gives enabled 0 and binds texture 0.
        int texture = enabled ? provider.getTexture(renderContext.effectTime) : 0;
        GLES20.glUniform1i(enabledLocation, enabled && texture > 0 ? 1 : 0);
        // The image sits on unit 3, and the sampler below must name that same unit. A negative id
        // is clamped to 0, which leaves the unit empty.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(texture, 0));
        GLES20.glUniform1i(imageLocation, 3);
        GLES20.glUniform1f(imageWidthLocation, provider.getImageWidth());
        GLES20.glUniform1f(imageHeightLocation, provider.getImageHeight());
        GLES20.glUniform1i(blendModeLocation, provider.getBlendMode());
        // A null metadata means neither axis is flipped.
        GLES20.glUniform1i(flipXLocation, metadata != null && metadata.flipX ? 1 : 0);
        GLES20.glUniform1i(flipYLocation, metadata != null && metadata.flipY ? 1 : 0);
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // The provider frees its own images after the base class has cleaned up.
        provider.cleanup();
    }
}
