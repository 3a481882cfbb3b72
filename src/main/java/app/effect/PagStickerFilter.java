package app.effect;

import android.opengl.GLES20;

import com.meicam.sdk.NvsCustomVideoFx;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGPlayer;
import org.libpag.PAGScaleMode;

import app.shaders.ShaderFactory;

/**
 * Plays a PAG animation over a clip (clip animations, PAG stickers): the frame goes into the
 * file's last image layer, and the PAG output, at the time since the fx start over duration
 * microseconds, is drawn as newTexture.
 */
public class PagStickerFilter extends TextureFilter {
    private final long duration;
    private final PAGFile file;
    private int newTextureLocation;
    private int upsideDownLocation;

    public PagStickerFilter(long duration, String path) {
        super(GlResources.INSTANCE.getVertexSource(), ShaderFactory.INSTANCE.getEffectSource());
        this.duration = duration;
        this.file = PAGFile.Load(path);
    }

    @Override
    public void onProgramLinked(int program) {
        super.onProgramLinked(program);
        newTextureLocation = GLES20.glGetUniformLocation(program, "newTexture");
        upsideDownLocation = GLES20.glGetUniformLocation(program, "isUpsideDownTexture");
    }

    @Override
    public void applyUniforms(NvsCustomVideoFx.RenderContext renderContext) {
        super.applyUniforms(renderContext);
        int texture = 0;
        if (file != null) {
            NvsCustomVideoFx.VideoFrame input = renderContext.inputVideoFrame;
            if (file.numImages() > 0) {
                file.replaceImage(file.numImages() - 1, PAGImage.FromTexture(input.texId, GLES20.GL_TEXTURE_2D, input.width, input.height, true));
            }
            // Must run before preparePlayer, whose texture creation needs the captured context.
            PagEglRenderer.getInstance().initEgl();
            PAGPlayer prepared = PagEglRenderer.getInstance().preparePlayer(file, input.width, input.height);
            long elapsed = renderContext.effectTime - renderContext.effectStartTime;
            prepared.setProgress(duration > 0 ? Math.min(1f, Math.max(0f, (float) elapsed / duration)) : 1f);
            prepared.setScaleMode(PAGScaleMode.Zoom);
            prepared.flush();
            texture = PagEglRenderer.getInstance().getTextureId();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE18);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Math.max(texture, 0));
        GLES20.glUniform1i(newTextureLocation, 18);
        GLES20.glUniform1i(upsideDownLocation, renderContext.inputVideoFrame.isUpsideDownTexture ? 0 : 1);
    }
}
