/*
 * Runs a PAG transition between two clips. The outgoing and incoming frames are placed in the PAG
 * file's last two image slots, and the shared PagEglRenderer player renders the animation at the
 * incoming frame's size. The result is then bound as an extra shader texture.
 */
package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoTransition;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGPlayer;
import org.libpag.PAGScaleMode;

import app.shaders.ShaderFactory;

public class PagTransitionFilter extends TransitionSizeFilter {

    private int newTextureLocation;
    private PAGFile file;

    public PagTransitionFilter(String path) {
        super(ShaderFactory.INSTANCE.getTransitionSource());
        file = PAGFile.Load(path);
    }

    /**
     * The file must hold at least two replaceable images: the second to last receives the outgoing
     * frame and the last receives the incoming frame.
     */
    private int renderFrame(NvsCustomVideoTransition.RenderContext renderContext) {
        NvsCustomVideoTransition.VideoFrame inputVideoFrame = renderContext.comingInVideoFrame;
        int width = inputVideoFrame.width;
        int height = inputVideoFrame.height;

        file.replaceImage(file.numImages() - 2, PAGImage.FromTexture(renderContext.outGoingVideoFrame.texId, GLES20.GL_TEXTURE_2D, renderContext.outGoingVideoFrame.width, renderContext.outGoingVideoFrame.height, true));
        file.replaceImage(file.numImages() - 1, PAGImage.FromTexture(renderContext.comingInVideoFrame.texId, GLES20.GL_TEXTURE_2D, renderContext.comingInVideoFrame.width, renderContext.comingInVideoFrame.height, true));
        PAGPlayer player = PagEglRenderer.getInstance().preparePlayer(file, width, height);
        long ts = renderContext.effectTime;
        long tsStart = renderContext.effectStartTime;
        long tsEnd = renderContext.effectEndTime;
        player.setProgress((float) (ts - tsStart) / (float) (tsEnd - tsStart));
        player.setScaleMode(PAGScaleMode.Zoom);
        player.flush();
        // This texture belongs to the shared renderer, so any other caller of preparePlayer can
        // reuse or rebuild it.
        return PagEglRenderer.getInstance().getTextureId();
    }

    @Override
    public void applyUniforms(NvsCustomVideoTransition.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        System.out.println("renderContext = " + renderContext.effectTime);
        // EGL state must be captured before renderFrame creates or reuses the shared texture.
        PagEglRenderer.getInstance().initEgl();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE12);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderFrame(renderContext));
        GLES20.glUniform1i(newTextureLocation, 12);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        newTextureLocation = GLES20.glGetUniformLocation(program, "newTexture");
    }
}
