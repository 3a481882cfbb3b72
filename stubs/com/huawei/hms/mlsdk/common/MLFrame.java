// Stand-in for Huawei HMS ML Kit (not served): an image handed to the plain analyzers of this
// stand-in, kept as a bitmap (NV21/NV12 input keeps its luminance plane as grey).
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

/**
 * fromByteArray reads only the first width×height bytes, as grey. formatType and quadrant are
 * stored but never applied, whereas ML Kit decodes by format and rotates by quadrant. Short data
 * or a non-positive size gives a null bitmap.
 */
public class MLFrame {
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }

    public static MLFrame fromByteArray(byte[] data, Property property) {
        int width = property.width;
        int height = property.height;
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return new MLFrame(null);
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int y = data[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        return new MLFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    public static class Property {
        final int formatType;
        final int width;
        final int height;
        final int quadrant;

        Property(int formatType, int width, int height, int quadrant) {
            this.formatType = formatType;
            this.width = width;
            this.height = height;
            this.quadrant = quadrant;
        }

        public static class Creator {
            private int formatType;
            private int width;
            private int height;
            private int quadrant;

            public Creator setFormatType(int formatType) {
                this.formatType = formatType;
                return this;
            }

            public Creator setWidth(int width) {
                this.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                this.height = height;
                return this;
            }

            public Creator setQuadrant(int quadrant) {
                this.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return new Property(formatType, width, height, quadrant);
            }
        }
    }
}
