// Stand-in for androidndkgif (com.waynejo, not on Maven Central): walks the frames of a GIF.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

public class GifImageIterator {
    private StandardGifDecoder decoder;
    private int read;

    GifImageIterator(StandardGifDecoder decoder) {
        this.decoder = decoder;
    }

    public boolean hasNext() {
        return decoder != null && read < decoder.getFrameCount();
    }

    public GifImage next() {
        if (!hasNext()) {
            return null;
        }
        decoder.advance();
        read++;
        int delay = decoder.getNextDelay();
        Bitmap frame = decoder.getNextFrame();
        return frame == null ? null : new GifImage(frame.copy(Bitmap.Config.ARGB_8888, false), delay);
    }

    public void close() {
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
    }

    /** Plain bitmap and array source for the decoder; nothing is pooled. */
    static class Bitmaps implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
