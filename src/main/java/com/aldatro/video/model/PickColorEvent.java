/*
 * Event carrying one boolean, showPick, set through the constructor.
 */
package com.aldatro.video.model;

public class PickColorEvent extends BaseEvent {
    public boolean showPick;

    public PickColorEvent(boolean showPick) {
        this.showPick = showPick;
    }
}
