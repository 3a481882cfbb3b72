/*
 * Event carrying one integer, tabIndex, set through the constructor.
 */
package com.aldatro.video.model;

public class JumpEvent extends BaseEvent {
    public int tabIndex;

    public JumpEvent(int tabIndex) {
        this.tabIndex = tabIndex;
    }
}
