/*
 * Mixes a second texture from a SourceProvider into the frame using a caller-supplied fragment
 * shader. The provider is queried on every frame for its texture id, size and blend value, so
 * these can change between frames without relinking. The shader is expected to declare
 * inputImageTexture2, inputWidth2, inputHeight2 and blendValue. A name it lacks gets location -1,
 * and OpenGL ES ignores glUniform calls on that location.
 */
package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

/**
 * Blends the frames of a hidden effect clip (captured by a TextureFilter and handed in by a
 * SourceProvider) over the picture: inputImageTexture2 with inputWidth2, inputHeight2 and
 * blendValue.
 */
public class BlendEffectFilter extends TextureFilter {

    /**
     * Supplies the second input; a negative getTextureId result is bound as texture 0.
     */
    public interface SourceProvider {
        int getTextureId();

        int getWidth();

        int getHeight();

        float getBlendValue();
    }

    private final SourceProvider provider;
    private int textureLocation;
    private int widthLocation;
    private int heightLocation;
    private int blendValueLocation;

    public BlendEffectFilter(String fragmentSource, SourceProvider provider) {
        super(fragmentSource);
        this.provider = provider;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        textureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        widthLocation = GLES20.glGetUniformLocation(program, "inputWidth2");
        heightLocation = GLES20.glGetUniformLocation(program, "inputHeight2");
        blendValueLocation = GLES20.glGetUniformLocation(program, "blendValue");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(provider.getTextureId(), 0));
        GLES20.glUniform1i(textureLocation, 3);
        GLES20.glUniform1f(widthLocation, provider.getWidth());
        GLES20.glUniform1f(heightLocation, provider.getHeight());
        GLES20.glUniform1f(blendValueLocation, provider.getBlendValue());
    }
}
