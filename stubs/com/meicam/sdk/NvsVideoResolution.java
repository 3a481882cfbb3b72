// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;

    NvsVideoResolution copy() {
        NvsVideoResolution res = new NvsVideoResolution();
        res.imageWidth = imageWidth;
        res.imageHeight = imageHeight;
        res.imagePAR = imagePAR;
        return res;
    }
}
