// Stand-in for YuvTool (libyuv JNI wrapper, not served): the colour conversion in plain Java.
package com.yuv.tool;

public class YuvTool {

    /**
     * Converts 4-byte pixels (R, G, B, A in memory, as GL reads them) to NV12: the full Y plane,
     * then interleaved U and V at half resolution (BT.601 limited range).
     */
    public static byte[] ARGBToNV12(byte[] rgba, int width, int height) {
        byte[] out = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                int r = rgba[i] & 0xff;
                int g = rgba[i + 1] & 0xff;
                int b = rgba[i + 2] & 0xff;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = uvStart + (y / 2) * ((width + 1) / 2) * 2 + (x / 2) * 2;
                    out[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}
