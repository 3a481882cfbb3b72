// Part of the Huawei HMS ML Kit stand-in (not served; plain, no ML): estimates the foreground of an
// image as the pixels that differ clearly from the mean colour of its border.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ForegroundEstimator {
    private static final int THRESHOLD = 60;
    private static final int STEP = 4;

    /** Foreground pixels keep their colour, the rest turn transparent; null for an empty image. */
    public static Bitmap foreground(Bitmap source) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        clearBackground(pixels, w, h);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Turns the pixels close to the border colour transparent, in place (also used by the backend stand-in). */
    public static void clearBackground(int[] pixels, int w, int h) {
        int background = borderColour(pixels, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if (distance(pixels[i], background) < THRESHOLD) {
                pixels[i] = 0;
            }
        }
    }

    /** Bounds of the foreground, sampled every few pixels; null when there is none. */
    public static Rect bounds(Bitmap source) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int background = borderColour(pixels, w, h);
        Rect rect = null;
        for (int y = 0; y < h; y += STEP) {
            for (int x = 0; x < w; x += STEP) {
                if (distance(pixels[y * w + x], background) >= THRESHOLD) {
                    if (rect == null) {
                        rect = new Rect(x, y, x + 1, y + 1);
                    } else {
                        rect.union(x, y);
                    }
                }
            }
        }
        return rect;
    }

    private static int borderColour(int[] pixels, int w, int h) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++) {
            for (int y : new int[]{0, h - 1}) {
                int c = pixels[y * w + x];
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x : new int[]{0, w - 1}) {
                int c = pixels[y * w + x];
                r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
        }
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    private static int distance(int c1, int c2) {
        return Math.abs(((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff))
                + Math.abs(((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff))
                + Math.abs((c1 & 0xff) - (c2 & 0xff));
    }
}
