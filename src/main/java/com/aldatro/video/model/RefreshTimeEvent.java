/*
 * Event carrying a current time and a duration as longs. The no-argument constructor sets both to
 * -1 instead of a real time.
 */
package com.aldatro.video.model;

public class RefreshTimeEvent extends BaseEvent {

    public long currentTime;
    public long duration;

    public RefreshTimeEvent(long currentTime, long duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }

    public RefreshTimeEvent() {
        this.currentTime = -1;
        this.duration = -1;
    }
}
