/*
 * Process-wide holder of EGL state and a shared PAG player used for PAG rendering. initEgl
 * captures the default display and the current GL context and creates a small pbuffer surface; it
 * does this once, until release clears them. createTexture makes that context current on the
 * pbuffer before allocating a texture. preparePlayer hands callers one shared player and output
 * texture, rebuilt when the requested size changes, and loadFont caches registered fonts by path.
 */
package app.effect;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.libpag.PAGFile;
import org.libpag.PAGFont;
import org.libpag.PAGPlayer;
import org.libpag.PAGSurface;

import log.Logger;

public class PagEglRenderer {

    private EGLDisplay display;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    /**
     * Registered fonts keyed by file path. Only successful registrations are stored.
     */
    private Map<String, PAGFont> fonts = new HashMap<>();
    private PAGPlayer player = new PAGPlayer();
    /**
     * Output texture of the shared player. -1 or 0 mean none, because preparePlayer resets it to
     * -1 and releasePlayer resets it to 0.
     */
    private int textureId = -1;

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, and class
     * initialisation does the locking.
     */
    private static final class SingletonHolder {
        static final PagEglRenderer INSTANCE = new PagEglRenderer();
    }

    private PagEglRenderer() {

    }

    public static PagEglRenderer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initEgl() {
        // Runs only while no display is held. A failed eglInitialize is logged and setup
        // continues.
        if (display == null) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                Logger.d("pag: eglInitialize failed");
            }
            EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API);
            EGLConfig[] configs = new EGLConfig[1];
            int[] configAttribs = new int[]{
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_SAMPLES, 0,
                    EGL14.EGL_SAMPLE_BUFFERS, 0,
                    EGL14.EGL_BUFFER_SIZE, 32,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.length, numConfigs, 0);
            // No context is created here. The calling thread's current context is captured, so PAG
            // draws into textures of that context.
            eglContext = EGL14.eglGetCurrentContext();

            // 1x1 pbuffer surface: width, height
            int[] flags = new int[]{12375, 1, 12374, 1, 12344};
            EGL14.eglQueryString(display, 12321);
            eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], flags, 0);
        }
    }

    public int createTexture(int width, int height) {
        // Returns 0 when no context was captured or the context cannot be made current. On
        // success, the pbuffer becomes this thread's current draw and read surface.
        if (eglContext == null || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            return 0;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 33071);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 33071);
        GLES20.glTexImage2D
                (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    public PAGFont loadFont(String fontPath) {
        PAGFont font = fonts.get(fontPath);
        if (font != null) {
            return font;
        }
        // A missing file returns null and is not cached, so a later call with the same path checks
        // the file again.
        if (!new File(fontPath).exists()) {
            return null;
        }
        font = PAGFont.RegisterFont(fontPath);
        if (font != null) {
            fonts.put(fontPath, font);
        }
        return font;
    }

    public int getTextureId() {
        return textureId;
    }

    public void releasePlayer() {
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (player.getSurface() != null) {
            player.getSurface().release();
        }
        player.release();
        player = null;
        player = new PAGPlayer();
    }

    /**
     * Frees what releasePlayer frees, then the pbuffer surface, and forgets the display and context so
     * that the next initEgl captures them again. The host's display and context stay alive.
     */
    public void release() {
        releasePlayer();
        if (display != null && eglSurface != null) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
        display = null;
        eglSurface = null;
        eglContext = null;
    }

    /**
     * The composition is set on every call, so the last caller owns the shared player. A request
     * at the surface's current size, for example 1080x1920 twice, reuses the surface. A new size
     * frees the old texture and surface and builds new ones.
     */
    public PAGPlayer preparePlayer(PAGFile composition, int width, int height) {
        player.setComposition(composition);
        if (player.getSurface() != null
                && player.getSurface().width() == width
                && player.getSurface().height() == height) {
            return player;
        }
        if (textureId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (player.getSurface() != null) {
            player.getSurface().release();
        }
        textureId = getInstance().createTexture(width, height);
        PAGSurface pageSurface = PAGSurface.FromTexture(textureId, width, height);

        player.setSurface(pageSurface);
        return player;
    }
}
