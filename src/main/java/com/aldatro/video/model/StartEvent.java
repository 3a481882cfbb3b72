package com.aldatro.video.model;

/**
 * Asks the player to start playback; it has no payload.
 */
public class StartEvent extends BaseEvent {
}
