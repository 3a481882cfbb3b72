// Stand-in for androidndkgif (com.waynejo, not on Maven Central): decodes GIF files by handing on
// to glide's gifdecoder (StandardGifDecoder).
package com.waynejo.androidndkgif;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GifDecoder {

    /** Frames are decoded one by one as the iterator is read; an unreadable file gives no frames. */
    public GifImageIterator loadUsingIterator(String path) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(path));
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            StandardGifDecoder decoder = new StandardGifDecoder(new GifImageIterator.Bitmaps(), header, ByteBuffer.wrap(data));
            return new GifImageIterator(decoder);
        } catch (IOException e) {
            return new GifImageIterator(null);
        }
    }
}
