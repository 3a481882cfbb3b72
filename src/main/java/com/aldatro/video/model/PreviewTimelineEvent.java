package com.aldatro.video.model;

/**
 * Asks the player to play the range [startTime, startTime + duration), both in microseconds.
 */
public class PreviewTimelineEvent extends BaseEvent {
    public long startTime;
    public long duration;

    public PreviewTimelineEvent(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }
}
