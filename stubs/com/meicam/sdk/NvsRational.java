// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsRational {
    public int num;
    public int den;

    public NvsRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
