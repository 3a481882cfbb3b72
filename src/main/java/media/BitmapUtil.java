/*
 * Static bitmap helpers: compressing under a byte limit, decoding a file at a reduced sample size
 * with EXIF rotation applied, blank bitmaps, rotation, saving as PNG, scaling, and fitting into a
 * video-sized canvas. decodeSampledFile chains calculateSampleSize, readExifRotation and
 * rotateBitmap. Most failures are logged and return null or the input bitmap rather than throwing.
 */
package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.aldatro.video.ui.template.model.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import log.Logger;

public class BitmapUtil {
    /**
     * 压缩图片
     */
    public static byte[] compressToLimit(Bitmap image,int size) {
        // The first try is lossless PNG. Only if that is over size does the loop switch to JPEG,
        // trying quality 100, 90 and so on down to 20. It stops once options reaches 10 and
        // returns the last attempt even if that is still larger than size.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (( baos.toByteArray().length) > size && options != 10) { // 压缩后仍大于size则继续降低质量压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        return baos.toByteArray();
    }

    /**
     * Doubles the sample size while both halved dimensions divided by it stay above the target, so
     * the decoded image is no smaller than the target. For example, 4000x3000 with a 1000x1000
     * target has halves 2000 and 1500; 2 passes, and 4 would give 1000, which is not above 1000,
     * so the result is 2. Null options give 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int destWidth, int destHeight) {
        if (options == null) return 1;
        int inSampleSize = 1;
        int originHeight = options.outHeight;
        int originWidth = options.outWidth;
        if (originHeight > destHeight || originWidth > destWidth) {
            int halfHeight = originHeight / 2;
            int halfWidth = originWidth / 2;
            while ((halfHeight / inSampleSize) > destHeight && (halfWidth / inSampleSize) > destWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 根据一个目标宽高与减半倍数，读取大图中最接近目标宽高且尺寸比目标更大的位图
     */
    public static Bitmap decodeSampledFile(String filePath, int destWidth, int destHeight) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Bitmap result = null;
        try {
            // A missing file throws here, which is logged and gives null. The stream is opened
            // before the size check, so it is closed on that early return.
            FileInputStream fis = new FileInputStream(filePath);
            if (destWidth <= 0 || destHeight <= 0) {
                fis.close();
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions. Its stream is used up, so the real decode
            // opens a second stream on the same path.
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(fis, null, options);
            } finally {
                fis.close();
            }
            options.inSampleSize = calculateSampleSize(options, destWidth, destHeight);
            options.inJustDecodeBounds = false;
            FileInputStream fis2 = new FileInputStream(filePath);
            Bitmap bitmapA;
            try {
                bitmapA = BitmapFactory.decodeStream(fis2, null, options);
            } finally {
                fis2.close();
            }
            if (bitmapA == null) {
                return null;
            }
            // rotateBitmap recycles bitmapA whenever it returns a new bitmap.
            result = rotateBitmap(bitmapA, readExifRotation(filePath));
        } catch (Exception e) {
            Logger.error("BitmapUtil", e);
        }
        return result;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Color 0 is fully transparent in ARGB_8888.
        image.eraseColor(0);
        return image;
    }

    /**
     * Only the three plain rotation orientations map to an angle; flipped or transposed
     * orientations and read errors give 0.
     */
    public static int readExifRotation(String file) {
        try {
            ExifInterface ei = new ExifInterface(file);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    break;
            }
        } catch (IOException ignored) {
        }
        return 0;
    }

    /**
     * Bitmap.createBitmap can return the source itself when the matrix changes nothing, for
     * example angle 0. The identity check keeps the returned bitmap from being recycled in that
     * case. Otherwise the source is recycled and must not be used again. If rotation fails, the
     * source is returned.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (Exception e) {
        }
        if (result == null) {
            result = source;
        }
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    public static boolean saveBitmapAsPng(String savePath, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            File file = new File(savePath);
            // The finally block closes the stream on both paths; an IOException is logged and
            // gives false.
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error("BitmapUtil", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error("BitmapUtil", e);
                }
            }
        }
    }

    /**
     * 缩放到指定宽高
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        Bitmap scaledBitmap;
        // Returns null for a null source or a non-positive target size. The x and y factors are
        // computed separately, so the aspect ratio is not kept.
        if (source == null || width <= 0 || height <= 0) {
            scaledBitmap = null;
        } else {
            float scaleWidth;
            float scaleHeight;
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            scaleWidth = width / (float) sourceWidth;
            scaleHeight = height / (float) sourceHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
            scaledBitmap = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
        }
        return scaledBitmap;
    }

    public static Bitmap fitToCanvas(Size videoSize, Bitmap bitmap, int color) {
        Bitmap destBitmap = null;
        try {
            float scaleW = (float) (bitmap.getWidth() / videoSize.w);
            float scaleH = (float) (bitmap.getHeight() / videoSize.h);
            Bitmap image = null;
            float scale = bitmap.getWidth() / (float) bitmap.getHeight();
            // The bitmap is scaled by the larger of the two ratios, so it fits inside the canvas
            // and keeps its aspect. For example, 2000x1000 into 1000x1000 gives scaleW 2 and
            // scaleH 1, an image of 1000x500, drawn at y offset 250 over the fill color. On any
            // exception the original bitmap is returned.
            if (scaleW > scaleH) {
                float w = bitmap.getWidth() / scaleW;
                image = scaleBitmap(bitmap, (int) w, (int) (w / scale));
            } else {
                float h = bitmap.getHeight() / scaleH;
                image = scaleBitmap(bitmap, (int) (h * scale), (int) (h));
            }
            destBitmap = Bitmap.createBitmap((int) videoSize.w, (int) (videoSize.h), Bitmap.Config.ARGB_8888);
            destBitmap.eraseColor(color);
            Canvas canvas = new Canvas(destBitmap);
            canvas.drawBitmap(image, ((float) destBitmap.getWidth() - image.getWidth()) / 2.0f, ((float) destBitmap.getHeight() - image.getHeight()) / 2.0f, null);
            return destBitmap;
        } catch (Exception e) {
            Logger.error("BitmapUtil", e);
        }
        return bitmap;
    }
}
