// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets and draws nothing.
package org.libpag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class PAGImage {
    private final Bitmap bitmap;
    private final String path;
    private final int width;
    private final int height;
    private Matrix matrix = new Matrix();
    private int scaleMode = PAGScaleMode.LetterBox;

    private PAGImage(Bitmap bitmap, String path, int width, int height) {
        this.bitmap = bitmap;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public static PAGImage FromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new PAGImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Null when the file is not an image. */
    public static PAGImage FromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth <= 0 ? null : new PAGImage(null, path, options.outWidth, options.outHeight);
    }

    /**
     * The texture id, target and flipY are ignored and only the size is kept, so this image has no
     * pixels, whereas libpag wraps the given GL texture.
     */
    public static PAGImage FromTexture(int textureID, int textureTarget, int width, int height, boolean flipY) {
        return new PAGImage(null, null, width, height);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }

    public Matrix matrix() {
        return new Matrix(matrix);
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = new Matrix(matrix);
    }

    public int scaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int mode) {
        scaleMode = mode;
    }

    public void release() {
    }
}
