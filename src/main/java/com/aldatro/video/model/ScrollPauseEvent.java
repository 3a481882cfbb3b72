package com.aldatro.video.model;

/**
 * Posted when scrolling the timeline should pause (isPause) or resume playback.
 */
public class ScrollPauseEvent extends BaseEvent {
    public boolean isPause;
}
