/*
 * Loads a lookup-table bitmap from lutImagePath into a GL texture when the program is first
 * linked. It then binds that texture on unit 3 each frame along with a normalised intensity, and
 * deletes it on cleanup, so a later link loads it again.
 */
package app.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoFilter;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;

/**
 * Colour filter by lookup table: the LUT image is bound as inputImageTexture2 and the filter's
 * intensity (0..1, or 0..100) as intensity.
 */
public class LutEffectFilter extends TextureFilter {
    private final String lutImagePath;
    private final VideoFilter videoFilter;
    private final TemplateMediaAssetsComposition composition;
    /**
     * -1 means not loaded. onProgramLinked uploads the image only in that state, and onCleanup
     * sets it back to -1.
     */
    private int lutTexture = -1;
    private int lutLocation;
    private int intensityLocation;

    public LutEffectFilter(String fragmentSource, String lutImagePath, VideoFilter videoFilter, TemplateMediaAssetsComposition composition) {
        super(fragmentSource);
        this.lutImagePath = lutImagePath;
        this.videoFilter = videoFilter;
        this.composition = composition;
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        lutLocation = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
        if (lutTexture < 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(lutImagePath);
            lutTexture = GlFilter.loadTexture(bitmap);
            // Once it is uploaded only the texture is kept, so the bitmap memory is freed at once.
            // A failed decode gives null, which is skipped here.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // An id still below 0 is clamped to 0, which binds no texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(lutTexture, 0));
        GLES20.glUniform1i(lutLocation, 3);
        // A null intensity means full strength. Values above 1 are read as percentages: 75 becomes
        // 0.75, while 0.75 or exactly 1 are passed on unchanged.
        float intensity = videoFilter.getIntensity() == null ? 1f : videoFilter.getIntensity();
        GLES20.glUniform1f(intensityLocation, intensity > 1f ? intensity / 100f : intensity);
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        GlFilter.deleteTexture(lutTexture);
        lutTexture = -1;
    }
}
