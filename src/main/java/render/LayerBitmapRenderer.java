package render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Draws two stacked layers into one bitmap (LicencePhotoActivity's export): the source layer,
 * then the destination layer over it at its offset from the source, in the source's coordinates.
 */
public class LayerBitmapRenderer {

    public static Bitmap composeLayers(RelativeLayout src, RelativeLayout dst) {
        int width = Math.max(1, src.getWidth());
        int height = Math.max(1, src.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        src.draw(canvas);
        if (dst != null && dst.getVisibility() == View.VISIBLE) {
            int[] srcLocation = new int[2];
            int[] dstLocation = new int[2];
            src.getLocationInWindow(srcLocation);
            dst.getLocationInWindow(dstLocation);
            canvas.save();
            canvas.translate(dstLocation[0] - srcLocation[0], dstLocation[1] - srcLocation[1]);
            dst.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
