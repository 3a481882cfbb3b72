package imaging;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap transforms.
 */
public class BitmapUtils {

    /** A copy turned clockwise by degrees; the bitmap itself for 0 or a null bitmap. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
