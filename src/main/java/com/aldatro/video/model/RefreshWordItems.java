package com.aldatro.video.model;

/**
 * Posted after the teleprompter words changed, so the list reloads from the cache.
 */
public class RefreshWordItems extends BaseEvent {
}
