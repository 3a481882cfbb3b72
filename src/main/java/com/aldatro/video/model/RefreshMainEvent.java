/*
 * Event with no fields of its own beyond BaseEvent, so only its type tells it apart.
 */
package com.aldatro.video.model;

public class RefreshMainEvent extends BaseEvent {

    public RefreshMainEvent() {
    }
}
