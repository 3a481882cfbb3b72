package com.aldatro.video.model;

/**
 * Asks the timeline to rebuild all item views.
 */
public class RebuildAllItemView extends BaseEvent {
}
