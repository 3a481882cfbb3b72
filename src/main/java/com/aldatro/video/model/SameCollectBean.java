package com.aldatro.video.model;

/**
 * Posted when the collected templates changed, so the collect list reloads.
 */
public class SameCollectBean extends BaseEvent {
}
