package com.aldatro.video.model;

/**
 * Reports to the server how many seconds of a hi-fi music were used.
 */
public class HifiMusicFeedback {
    public String hifiMusicId;
    public int duration;

    public HifiMusicFeedback(String hifiMusicId, int duration) {
        this.hifiMusicId = hifiMusicId;
        this.duration = duration;
    }
}
