// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
package org.libpag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class PAGImageLayer extends PAGLayer {
    private PAGImage image;

    PAGImageLayer(int width, int height, long duration) {
        super(LayerTypeImage, duration);
    }

    public static PAGImageLayer Make(int width, int height, long duration) {
        return new PAGImageLayer(width, height, duration);
    }

    public void setImage(PAGImage image) {
        this.image = image;
    }

    public PAGImage getImage() {
        return image;
    }

    /** The image set on the layer, else the file's replacement for its index, fitted into its place. */
    @Override
    void draw(Canvas canvas) {
        PAGImage shown = image != null ? image : parent instanceof PAGFile ? ((PAGFile) parent).getReplacedImage(editableIndex) : null;
        Bitmap bitmap = shown == null ? null : shown.getBitmap() != null ? shown.getBitmap() : BitmapFactory.decodeFile(shown.getPath());
        if (bitmap == null) {
            return;
        }
        Matrix fit = new Matrix();
        fit.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), getBounds(), Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(bitmap, fit, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
