/*
 * Draws the lens pass of a magnifier effect whose parameters come from one VideoEffects.Magnifier.
 * initLocations looks up the shader's uniforms once per linked program, and bindExtraTextures
 * fills them before each draw. The frame on unit 0 doubles as the inside image, the texture from
 * setBlurredTextureId goes on unit 1, and the lens point, size, intensity and color follow. With a
 * null magnifier only the two textures are bound, and the lens uniforms keep whatever the program
 * last held.
 */
package filter;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.ui.template.model.VideoEffects;

/**
 * The lens pass of the blurred magnifier: the frame is magnified inside the lens and the blurred
 * texture set by setBlurredTextureId shows outside it.
 */
public class MagnifierFilter extends GlFilter {
    private final VideoEffects.Magnifier magnifier;
    /**
     * Read at every bindExtraTextures call, so it has to be set before the pass draws; it is 0
     * until then.
     */
    private int blurredTextureId;
    private int blurredTextureLocation;
    private int insideTextureLocation;
    private int pointXLocation;
    private int pointYLocation;
    private int sizeLocation;
    private int intensityLocation;
    private int colorLocation;
    private int alphaLocation;

    public MagnifierFilter(String fragmentSource, VideoEffects.Magnifier magnifier) {
        super(fragmentSource);
        this.magnifier = magnifier;
    }

    public void setBlurredTextureId(int blurredTextureId) {
        this.blurredTextureId = blurredTextureId;
    }

    @Override
    public void initLocations(int program) {
        blurredTextureLocation = GLES20.glGetUniformLocation(program, "blurredTexture");
        insideTextureLocation = GLES20.glGetUniformLocation(program, "insideImageTexture");
        pointXLocation = GLES20.glGetUniformLocation(program, "point_x");
        pointYLocation = GLES20.glGetUniformLocation(program, "point_y");
        sizeLocation = GLES20.glGetUniformLocation(program, "size");
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
        colorLocation = GLES20.glGetUniformLocation(program, "color");
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha");
    }

    @Override
    public void bindExtraTextures(Size size) {
        // The frame itself (unit 0) is also the inside image.
        GLES20.glUniform1i(insideTextureLocation, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurredTextureId);
        GLES20.glUniform1i(blurredTextureLocation, 1);
        if (magnifier == null) {
            return;
        }
        GLES20.glUniform1f(pointXLocation, magnifier.point.x);
        GLES20.glUniform1f(pointYLocation, magnifier.point.y);
        GLES20.glUniform1f(sizeLocation, magnifier.size);
        GLES20.glUniform1f(intensityLocation, magnifier.intensity);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; for
        // example "#80FF0000" gives color (1, 0, 0) and alpha 128/255, about 0.5.
        int color = Color.parseColor(magnifier.color);
        GLES20.glUniform3f(colorLocation, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
        GLES20.glUniform1f(alphaLocation, Color.alpha(color) / 255f);
    }
}
