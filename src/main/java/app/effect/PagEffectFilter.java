/*
 * Renders a PAG animation with the current video frame placed in its last image slot, then hands
 * the result to the fragment shader as an extra texture. The PAG output goes to a texture created
 * on the first frame through the shared PagEglRenderer. Each frame sets the player's progress from
 * the effect's time range and flushes it. Cleanup deletes the texture and releases the player and
 * its surface.
 */
package app.effect;

import android.opengl.GLES20;

import com.aldatro.video.model.EffectConfigBean;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.meicam.sdk.NvsCustomVideoFx;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGPlayer;
import org.libpag.PAGScaleMode;
import org.libpag.PAGSurface;
import org.libpag.PAGTimeStretchMode;

import app.shaders.ShaderFactory;

public class PagEffectFilter extends TextureFilter {

    private int newTextureLocation;
    private int pagTextureId = -1;
    private PAGFile file;
    private final PAGPlayer player = new PAGPlayer();
    private int upsideDownLocation;
    private final EffectConfigBean bean;

    public PagEffectFilter(VideoEffects videoEffects, String path, EffectConfigBean bean) {
        super(GlResources.INSTANCE.getVertexSource(), ShaderFactory.INSTANCE.getEffectSource());
        this.bean = bean;
        file = PAGFile.Load(path);
        // Without a config bean, the file keeps its own duration and stretch mode. With one, it is
        // stretched to the effect range, repeating when loop is set and scaled otherwise.
        if (bean != null) {
            file.setDuration(videoEffects.range.getDurationL());
            file.setTimeStretchMode(bean.loop ? PAGTimeStretchMode.Repeat : PAGTimeStretchMode.Scale);
        }
    }

    private int renderPag(NvsCustomVideoFx.RenderContext renderContext) {
        file.replaceImage(file.numImages() - 1, PAGImage.FromTexture(renderContext.inputVideoFrame.texId, GLES20.GL_TEXTURE_2D, renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height, true));

        attachSurface(player, file, renderContext.inputVideoFrame.width, renderContext.inputVideoFrame.height);
        long ts = renderContext.effectTime;
        long tsStart = renderContext.effectStartTime;
        long tsEnd = renderContext.effectEndTime;
        // With a start of 0, an end of 4000 and a time of 1000, the progress is 0.25.
        float progress = (float) (ts - tsStart) / (float) (tsEnd - tsStart);
        // With stayLatestFrame set, the progress is pinned to 1 once the elapsed time passes the
        // player's duration, so the final frame holds.
        if (bean != null && bean.stayLatestFrame && ts - tsStart > player.duration()) {
            progress = 1;
        }
        player.setProgress(progress);
        player.setScaleMode(PAGScaleMode.Zoom);
        player.flush();
        return pagTextureId;
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        // EGL state must be captured before renderPag, because attachSurface creates its texture
        // through the shared renderer, which returns 0 without a captured context.
        PagEglRenderer.getInstance().initEgl();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE18);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderPag(renderContext));
        GLES20.glUniform1i(newTextureLocation, 18);
        // 输入帧未上下颠倒时传 1
        GLES20.glUniform1i(upsideDownLocation, renderContext.inputVideoFrame.isUpsideDownTexture ? 0 : 1);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        newTextureLocation = GLES20.glGetUniformLocation(program, "newTexture");
        upsideDownLocation = GLES20.glGetUniformLocation(program, "isUpsideDownTexture");
    }

    @Override
    public void onCleanup() {
        super.onCleanup();
        if (pagTextureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{pagTextureId}, 0);
            pagTextureId = -1;
        }
        if (player.getSurface() != null) {
            player.getSurface().release();
        }
        player.release();
    }

    public void attachSurface(PAGPlayer player, PAGFile tPlayPagFile, int width, int height) {
        // The surface is attached once and keeps the first frame's size. A failed create leaves
        // the id at 0, so the next frame tries again.
        if (pagTextureId > 0) {
            return;
        }
        pagTextureId = PagEglRenderer.getInstance().createTexture(width, height);
        player.setSurface(
                PAGSurface.FromTexture(pagTextureId, width, height)
        );
        player.setComposition(tPlayPagFile);
    }
}
