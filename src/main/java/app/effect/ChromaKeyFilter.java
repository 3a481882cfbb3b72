/*
 * Makes pixels near a key colour transparent. applyUniforms resolves the key colour from the
 * MediaAsset.Chroma settings on each frame, converting 0..255 input to 0..1. The shader then
 * compares each pixel's Cr/Cb chroma with the key's, so brightness does not affect the match.
 */
package app.effect;

import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsCustomVideoFx;

/**
 * Keys out one colour (green when greenChroma, else colorToReplace): pixels whose chroma lies
 * within thresholdSensitivity of it become transparent, with a soft edge of width smoothing.
 */
public class ChromaKeyFilter extends TextureFilter {
    /**
     * blend is 0 up to thresholdSensitivity, 1 from thresholdSensitivity + smoothing, and curved
     * between; with 0.4 and 0.1, a chroma distance of 0.45 gives 0.5. Multiplying all four
     * channels scales alpha together with colour.
     */
    private static final String FRAGMENT = "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec3 colorToReplace;\n"
            + "uniform float thresholdSensitivity;\n"
            + "uniform float smoothing;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float maskY = 0.2989 * colorToReplace.r + 0.5866 * colorToReplace.g + 0.1145 * colorToReplace.b;\n"
            + "    float maskCr = 0.7132 * (colorToReplace.r - maskY);\n"
            + "    float maskCb = 0.5647 * (colorToReplace.b - maskY);\n"
            + "    float y = 0.2989 * color.r + 0.5866 * color.g + 0.1145 * color.b;\n"
            + "    float cr = 0.7132 * (color.r - y);\n"
            + "    float cb = 0.5647 * (color.b - y);\n"
            + "    float blend = smoothstep(thresholdSensitivity, thresholdSensitivity + smoothing, distance(vec2(cr, cb), vec2(maskCr, maskCb)));\n"
            + "    gl_FragColor = color * blend;\n"
            + "}\n";
    private final MediaAsset.Chroma chroma;
    private int colorLocation;
    private int thresholdLocation;
    private int smoothingLocation;

    public ChromaKeyFilter(MediaAsset.Chroma chroma) {
        super(FRAGMENT);
        this.chroma = chroma;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        colorLocation = GLES20.glGetUniformLocation(program, "colorToReplace");
        thresholdLocation = GLES20.glGetUniformLocation(program, "thresholdSensitivity");
        smoothingLocation = GLES20.glGetUniformLocation(program, "smoothing");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // Green is used when greenChroma is set, or when colorToReplace is null or has fewer than
        // three components.
        float[] color = chroma.greenChroma || chroma.colorToReplace == null || chroma.colorToReplace.length < 3
                ? new float[]{0f, 1f, 0f} : chroma.colorToReplace;
        // Colours given as 0..255 are scaled to 0..1.
        float scale = Math.max(color[0], Math.max(color[1], color[2])) > 1f ? 1f / 255f : 1f;
        // For example {0, 177, 64} has a maximum above 1, so it is sent as (0, 0.694, 0.251).
        GLES20.glUniform3f(colorLocation, color[0] * scale, color[1] * scale, color[2] * scale);
        // Threshold and smoothing are distances in Cr/Cb space and are sent unchanged.
        GLES20.glUniform1f(thresholdLocation, chroma.thresholdSensitivity);
        GLES20.glUniform1f(smoothingLocation, chroma.smoothing);
    }
}
