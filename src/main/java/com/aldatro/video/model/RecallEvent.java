/*
 * Event carrying one boolean, hideRecall, set through the constructor.
 */
package com.aldatro.video.model;

public class RecallEvent extends BaseEvent {
    public boolean hideRecall;

    public RecallEvent(boolean hideRecall) {
        this.hideRecall = hideRecall;
    }
}
