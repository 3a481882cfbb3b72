package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;

import dialog.ProgressDialog;

/**
 * Progress dialog and on-device face detection for the AI effect preview.
 */
public class CommonUtils {
    private static final int MAX_FACES = 5;

    public static ProgressDialog createProgressDialog(Context context) {
        return KeyboardUtils.createProgressDialog(context);
    }

    /** True when android's face detector finds at least one face in the bitmap. */
    public static boolean detectFace(Bitmap bitmap) {
        if (!KeyboardUtils.isBitmapUsable(bitmap)) {
            return false;
        }
        // The detector needs an RGB_565 bitmap of even width.
        int width = bitmap.getWidth() - bitmap.getWidth() % 2;
        if (width <= 0) {
            return false;
        }
        Bitmap rgb565 = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
        new android.graphics.Canvas(rgb565).drawBitmap(bitmap, 0, 0, null);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int found = new FaceDetector(width, rgb565.getHeight(), MAX_FACES).findFaces(rgb565, faces);
        rgb565.recycle();
        return found > 0;
    }
}
