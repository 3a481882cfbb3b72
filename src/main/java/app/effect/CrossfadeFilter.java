/*
 * Cross-fades between two still images, loaded from the from and to file paths of the transition
 * info, using the effect's elapsed fraction. Each texture is created lazily and only once, either
 * at link time or on the first frame, and both are deleted on cleanup.
 */
package app.effect;

import static android.opengl.GLES20.*;

import android.opengl.GLES20;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsCustomVideoFx;

import filter.GlFilter;
import util.KeyboardUtils;

public class CrossfadeFilter extends TextureFilter {

    private int progressLocation;
    private int toTextureLocation;
    private int fromTextureLocation;

    private int fromTexture = -1;
    private int toTexture = -1;
    private MediaAsset.ClipTranslationPair.TransInfo transInfo;

    public CrossfadeFilter(MediaAsset.ClipTranslationPair.TransInfo transInfo) {
        super(
                GlResources.INSTANCE.getVertexSource(),
                GlResources.INSTANCE.getCrossfadeFragmentSource()
        );
        this.transInfo = transInfo;
    }

    /**
     * Creates each texture only while its id is still -1 and its path is set, so repeated calls do
     * nothing once both are loaded.
     */
    private void loadBitmaps() {
        if (fromTexture == -1 && transInfo.fromFilePath != null) {
            fromTexture = KeyboardUtils.createTextureFromBitmap(transInfo.fromFilePath);
        }
        if (toTexture == -1 && transInfo.toFilePath != null) {
            toTexture = KeyboardUtils.createTextureFromBitmap(transInfo.toFilePath);
        }
    }

    /**
     * 这个filter需要同时用到两张图片
     */
    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        // Elapsed fraction of the effect. With a start of 1000, a duration of 2000 and an effect
        // time of 1500, the shader gets 0.25.
        float progress = (float) (renderContext.effectTime - getEffectStartTime()) / getEffectDuration();
        GLES20.glUniform1f(progressLocation, progress);
        loadBitmaps();
        // Both images must be present. Otherwise neither is bound and the sampler uniforms are not
        // set this frame.
        if (fromTexture != -1 && toTexture != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE27);
            glBindTexture(GL_TEXTURE_2D, fromTexture);
            glUniform1i(fromTextureLocation, 27);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE28);
            glBindTexture(GL_TEXTURE_2D, toTexture);
            glUniform1i(toTextureLocation, 28);
        }
    }

    @Override
    public void onProgramLinked(int program) {
        loadBitmaps();
        toTextureLocation = GLES20.glGetUniformLocation(program, "toTexture");
        fromTextureLocation = GLES20.glGetUniformLocation(program, "fromTexture");
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
    }

    /**
     * Empty override, so no inherited behaviour runs after rendering for this filter.
     */
    @Override
    public void afterRender(NvsCustomVideoFx.RenderContext renderContext) {
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // Back at -1, the images are loaded again if the program is linked anew.
        GlFilter.deleteTexture(fromTexture);
        GlFilter.deleteTexture(toTexture);
        fromTexture = -1;
        toTexture = -1;
    }
}
