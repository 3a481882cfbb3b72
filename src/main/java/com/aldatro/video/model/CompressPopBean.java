package com.aldatro.video.model;

/**
 * A video compression preset: its labels, frame rate, size and bit rate (bits per second).
 */
public class CompressPopBean {
    public String title;
    public String subTitle;
    public int frameRate;
    public int videoWidth;
    public int videoHeight;
    public int bitrate;

    public CompressPopBean(String title, String subTitle, int frameRate, int videoWidth, int videoHeight, int bitrate) {
        this.title = title;
        this.subTitle = subTitle;
        this.frameRate = frameRate;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.bitrate = bitrate;
    }
}
