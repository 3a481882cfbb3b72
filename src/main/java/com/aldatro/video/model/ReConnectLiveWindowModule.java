package com.aldatro.video.model;

/**
 * Asks the presenter to connect the timeline to the live window again and seek to
 * cachePlayPosition (microseconds).
 */
public class ReConnectLiveWindowModule extends BaseEvent {
    public long cachePlayPosition;
}
