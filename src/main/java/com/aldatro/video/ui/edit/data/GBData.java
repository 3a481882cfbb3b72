/*
 * Holds process-wide editor state in static fields: a picked point, a bitmap to sample colours
 * from, and one listener told when the point moves. setPoint updates the point and calls the
 * listener synchronously, and getColor reads the bitmap pixel there. release recycles the bitmap
 * and resets all three.
 */
package com.aldatro.video.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import app.file.FileUtil;

/**
 * 存放一些临时全局数据
 */

public class GBData {
    private static final String TAG = "GBData";
    public static int getColor() {
        return getColor(point.x, point.y);
    }

    /**
     * Clamps out-of-range coordinates: negatives become 0, and values at or past an edge become
     * size − 5, so x = 150 on a 100-wide bitmap samples x = 95; with no bitmap it returns white.
     */
    public static int getColor(int x, int y) {
        if (bitmap == null) {
            return Color.WHITE;
        }
        if (x < 0) {
            x = 0;
        }
        if (x >= bitmap.getWidth()) {
            x = (bitmap.getWidth() - 5);
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= bitmap.getHeight()) {
            y = (bitmap.getHeight() - 5);
        }
        return bitmap.getPixel(x, y);
    }

    private static Point point = new Point();
    private static Bitmap bitmap;

    public static IPointChange getiPointChange() {
        return iPointChange;
    }

    private static IPointChange iPointChange;

    public static void setPoint(float x, float y) {
        // Floats are truncated toward zero, so 12.9 becomes 12.
        point.set((int) x, (int) y);
        if (iPointChange != null) {
            iPointChange.onChange();
        }
    }

    public static void setiPointChange(IPointChange iPointChange) {
        GBData.iPointChange = iPointChange;
    }

    public static void setBitmap(Bitmap bitmap) {
        GBData.bitmap = bitmap;
        FileUtil.saveBitmapToCache(bitmap);
    }

    public static void release() {
        if (bitmap != null) {
            // Recycling frees the pixels for every holder of this bitmap object, not only this
            // class.
            bitmap.recycle();
            GBData.bitmap = null;
        }
        GBData.iPointChange = null;
        GBData.point.set(0, 0);
    }

    public interface IPointChange {
        void onChange();
    }
}
