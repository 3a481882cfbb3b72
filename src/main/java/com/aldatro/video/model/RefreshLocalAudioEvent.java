package com.aldatro.video.model;

/**
 * Posted when the local audio list changed (recorded, imported or deleted).
 */
public class RefreshLocalAudioEvent extends BaseEvent {
}
