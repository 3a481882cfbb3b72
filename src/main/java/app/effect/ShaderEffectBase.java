package app.effect;

import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.Rect;
import com.meicam.sdk.NvsCustomVideoFx;

/**
 * Draws the frame through a blend shader that also reads a second texture handed in by a
 * ParamProvider: inputImageTexture2 (the provider's texture), inputWidth2 and inputHeight2 (its
 * size), blendMode, cropRect (relative x, y, width, height of that texture to use, top-left
 * origin) and rotation (degrees).
 */
public class ShaderEffectBase extends TextureFilter {

    /**
     * What the blend reads on each frame. Blend mode, crop and rotation default to normal, the
     * whole texture and 0.
     */
    public interface ParamProvider {
        int getTextureId();

        int getWidth();

        int getHeight();

        default int getBlendMode() {
            return 0;
        }

        default Rect getCropRect() {
            return null;
        }

        default Rect getClipRect() {
            return getCropRect();
        }

        default int getRotation() {
            return 0;
        }
    }

    private final ParamProvider provider;
    private int texture2Location;
    private int width2Location;
    private int height2Location;
    private int blendModeLocation;
    private int cropRectLocation;
    private int rotationLocation;

    public ShaderEffectBase(String fragmentSource, ParamProvider provider) {
        super(fragmentSource);
        this.provider = provider;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        texture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        width2Location = GLES20.glGetUniformLocation(program, "inputWidth2");
        height2Location = GLES20.glGetUniformLocation(program, "inputHeight2");
        blendModeLocation = GLES20.glGetUniformLocation(program, "blendMode");
        cropRectLocation = GLES20.glGetUniformLocation(program, "cropRect");
        rotationLocation = GLES20.glGetUniformLocation(program, "rotation");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(provider.getTextureId(), 0));
        GLES20.glUniform1i(texture2Location, 3);
        GLES20.glUniform1f(width2Location, provider.getWidth());
        GLES20.glUniform1f(height2Location, provider.getHeight());
        GLES20.glUniform1i(blendModeLocation, provider.getBlendMode());
        Rect crop = provider.getClipRect();
        if (crop == null) {
            crop = new Rect();
        }
        GLES20.glUniform4f(cropRectLocation, crop.x, crop.y, crop.width, crop.height);
        GLES20.glUniform1f(rotationLocation, provider.getRotation());
    }
}
