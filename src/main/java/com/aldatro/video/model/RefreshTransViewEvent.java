package com.aldatro.video.model;

/**
 * Asks the timeline to refresh the transition markers.
 */
public class RefreshTransViewEvent extends BaseEvent {
}
