package com.aldatro.video.model;

/**
 * Asks the player to pause playback; it has no payload.
 */
public class PauseEvent extends BaseEvent {
}
