/*
 * Renders a PAG composition in place of the shader engine. loadEngine loads the composition file.
 * The mapper that layout returns records the layout size, works out a progress value, and puts the
 * input texture into the composition's last image slot. It then has a shared PAGPlayer draw into
 * an offscreen texture and returns that texture's id. The player, textureId, width and height
 * persist across calls, and bindSurface rebuilds the texture only when the size changes.
 */
package app.transition;

import android.opengl.GLES20;

import app.effect.PagEglRenderer;

import app.file.FileUtil;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGPlayer;
import org.libpag.PAGSurface;

public class PagRenderer extends EffectRenderer {
    private PAGFile composition;
    private PAGPlayer player;
    private int textureId = -1;
    private int width;
    private int height;

    public PagRenderer(String folder, String name) {
        super(folder, name);
    }

    /**
     * If loadEngine has not loaded a composition, the input texture is passed through unchanged.
     * The player is created on first use, and EGL is set up before bindSurface creates any
     * texture.
     */
    private int drawPagFrame(PAGFile currentComposition, int texture, float progress) {
        if (composition == null) {
            return texture;
        } else {
            if (player == null) {
                player = new PAGPlayer();
            }
            PagEglRenderer.getInstance().initEgl();
            bindSurface(player, composition, width, height);
            // Index numImages() minus one is the last image slot; the input texture is wrapped at
            // the current width and height.
            currentComposition.replaceImage(currentComposition.numImages() - 1, PAGImage.FromTexture(texture, GLES20.GL_TEXTURE_2D, width, height, false));
            player.setProgress(progress);
            player.setScaleMode(3);
            player.flush();
            return textureId;
        }
    }

    private int renderWithProgress(LayoutProvider.TextLayout layout, int texture) {
        width = layout.size.getWidth();
        height = layout.size.getHeight();
        // 设置了循环时长时，取当前循环内的进度
        if (layout.progress > 0) {
            return drawPagFrame(composition, texture, (layout.width % layout.progress) / layout.progress);
        }
        return drawPagFrame(composition, texture, layout.aspectRatio());
    }


    @Override
    public LayoutProvider.RenderRequest layout(LayoutProvider.TextLayout layout) {
        LayoutProvider.RenderRequest request = new LayoutProvider.RenderRequest(layout.lines, layout.size);
        request.mapper = texture -> renderWithProgress(layout, texture);
        return request;
    }

    @Override
    public void release() {
        // Resetting textureId to -1 makes the next bindSurface create a fresh texture. The player
        // field keeps its released object.
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (player != null) {
            if (player.getSurface() != null) {
                player.getSurface().release();
            }
            player.release();
        }
    }

    @Override
    public void loadEngine() {
        composition = PAGFile.Load(FileUtil.joinPaths(folder, fileName));
        composition.setTimeStretchMode(1);
    }

    public void bindSurface(PAGPlayer player, PAGFile composition, int width, int height) {
        // The early return keeps the existing texture and surface when the sizes still match.
        // Otherwise the old texture is deleted, a new one is wrapped as the player's surface, and
        // the composition is set after the surface.
        if (textureId > 0 && player.getSurface() != null && player.getSurface().width() == width && player.getSurface().height() == height) {
            return;
        }
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        textureId = PagEglRenderer.getInstance().createTexture(width, height);
        PAGSurface surface = PAGSurface.FromTexture(textureId, width, height, false);
        player.setSurface(surface);
        player.setComposition(composition);
    }

}
