package app.network2;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import log.Logger;
import media.BitmapUtil;

/**
 * Shrinks a local image before it is uploaded: decoded at most about 1920 pixels a side (EXIF
 * rotation applied), then written with the quality lowered until it fits the size limit.
 */
public class ImageCompressor {
    private static final String TAG = "ImageCompressor";
    private static final int MAX_SIDE = 1920;

    /**
     * Writes srcPath, compressed to about maxKb kilobytes, to outPath. Returns false when the
     * source can't be decoded (a remote URL, a missing file) or the output can't be written.
     */
    public static boolean compressImage(String srcPath, int maxKb, String outPath) {
        Bitmap bitmap = BitmapUtil.decodeSampledFile(srcPath, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return false;
        }
        byte[] data = BitmapUtil.compressToLimit(bitmap, maxKb * 1024);
        File out = new File(outPath);
        File dir = out.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}
