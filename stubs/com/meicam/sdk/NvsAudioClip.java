// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

public class NvsAudioClip extends NvsClip {
    long fadeIn;
    long fadeOut;

    public void setFadeInDuration(long duration) {
        fadeIn = duration;
    }

    public void setFadeOutDuration(long duration) {
        fadeOut = duration;
    }
}
