// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

import android.graphics.Bitmap;
import android.view.Surface;

public class PAGSurface {
    private final int width;
    private final int height;

    private PAGSurface(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static PAGSurface FromSurface(Surface surface) {
        return surface == null ? null : new PAGSurface(0, 0);
    }

    public static PAGSurface FromTexture(int textureID, int width, int height) {
        return new PAGSurface(width, height);
    }

    public static PAGSurface FromTexture(int textureID, int width, int height, boolean flipY) {
        return new PAGSurface(width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Nothing is rendered: a blank image of the surface's size. */
    public Bitmap makeSnapshot() {
        return width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
    }

    public void release() {
    }
}
