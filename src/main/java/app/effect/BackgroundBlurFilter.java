/*
 * Composites the frame over a blurred copy that a separate FactorFilter pass produces. Each frame,
 * applyUniforms binds that pass's current output texture to unit 3 and sends its output size. The
 * fragment shader uses that size to crop the blurred texture to the frame's aspect ratio before
 * filling the frame's transparent areas with it. onProgramLinked must run before applyUniforms so
 * the uniform locations are set.
 */
package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

import filter.FactorFilter;

/**
 * Realtime blurred background: shows the texture the blur pass left (the blurred clip) wherever
 * the frame is transparent, cropped to fill the frame.
 */
public class BackgroundBlurFilter extends TextureFilter {
    /**
     * The crop shrinks the sampled range on one axis only. For a 1920x1080 frame (ratio 1.778)
     * over a 1080x1080 blur (ratio 1.0), scale is (1, 0.5625), so v runs from 0.219 to 0.781 and
     * the blur's top and bottom are cut. A zero blur size skips the crop, and the output alpha is
     * always 1.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurTexture;\n"
            + "uniform float inputWidth;\n"
            + "uniform float inputHeight;\n"
            + "uniform float blurWidth;\n"
            + "uniform float blurHeight;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    if (blurWidth > 0.0 && blurHeight > 0.0) {\n"
            + "        float frameRatio = inputWidth / inputHeight;\n"
            + "        float blurRatio = blurWidth / blurHeight;\n"
            + "        vec2 scale = frameRatio > blurRatio ? vec2(1.0, blurRatio / frameRatio) : vec2(frameRatio / blurRatio, 1.0);\n"
            + "        uv = (uv - 0.5) * scale + 0.5;\n"
            + "    }\n"
            + "    vec4 blur = texture2D(blurTexture, uv);\n"
            + "    gl_FragColor = vec4(base.rgb + blur.rgb * (1.0 - base.a), 1.0);\n"
            + "}\n";
    private final FactorFilter blurPass;
    private int blurTextureLocation;
    private int blurWidthLocation;
    private int blurHeightLocation;

    public BackgroundBlurFilter(FactorFilter blurPass) {
        super(FRAGMENT);
        this.blurPass = blurPass;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        blurTextureLocation = GLES20.glGetUniformLocation(program, "blurTexture");
        blurWidthLocation = GLES20.glGetUniformLocation(program, "blurWidth");
        blurHeightLocation = GLES20.glGetUniformLocation(program, "blurHeight");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // A negative texture id from the blur pass binds texture 0 instead.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(blurPass.getTextureId(), 0));
        GLES20.glUniform1i(blurTextureLocation, 3);
        GLES20.glUniform1f(blurWidthLocation, blurPass.getOutputSize().getWidth());
        GLES20.glUniform1f(blurHeightLocation, blurPass.getOutputSize().getHeight());
    }
}
