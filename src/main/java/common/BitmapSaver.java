package common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import log.Logger;

/**
 * Writes a bitmap to a file: PNG for ".png" names, JPEG otherwise.
 */
public class BitmapSaver {
    private static final String TAG = "BitmapSaver";

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
