/*
 * Overlays a progress bar. Each frame, a bitmap is drawn from the progress layer using the frame
 * size, effect time and effect end time, then loaded into a texture and bound for the offscreen
 * fragment shader.
 */
package app.effect;

import android.opengl.GLES20;
import android.util.Size;

import com.aldatro.video.ui.template.model.ProgressLayer;
import com.meicam.sdk.NvsCustomVideoFx;

import app.overlay.ProgressRenderer;
import app.shaders.OffscreenShaderFactory;
import util.KeyboardUtils;

/**
 * 进度条
 */
public class ProgressBarFilter extends TextureFilter {

    private int progressTextureLocation;
    /**
     * -1 until the first frame. The current id is passed back to loadTexture on each frame.
     */
    private int progressTexture = -1;
    private ProgressLayer layer;

    public ProgressBarFilter(ProgressLayer layer) {
        super(GlResources.INSTANCE.getVertexSource(),
                OffscreenShaderFactory.INSTANCE.getOffscreenSource());
        this.layer = layer;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE20);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, progressTexture);
        GLES20.glUniform1i(progressTextureLocation, 20);
    }

    @Override
    public void onProgramLinked(int program) {
        progressTextureLocation = GLES20.glGetUniformLocation(program, "progressTexture");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        // Reset to -1 so the next frame starts again from no texture.
        if (progressTexture >= 0) {
            GLES20.glDeleteTextures(1, new int[]{progressTexture}, 0);
            progressTexture = -1;
        }
    }

    @Override
    public void onRender(NvsCustomVideoFx.RenderContext renderContext) {
        // The texture is rebuilt before the base render, so each frame draws its own progress.
        Size size = new Size(renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
        progressTexture = KeyboardUtils.loadTexture(ProgressRenderer.getInstance().render(layer, size, renderContext.effectTime, renderContext.effectEndTime), progressTexture);
        super.onRender(renderContext);
    }
}
