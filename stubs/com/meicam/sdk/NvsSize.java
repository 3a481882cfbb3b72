// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsSize {
    public int width;
    public int height;

    public NvsSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
