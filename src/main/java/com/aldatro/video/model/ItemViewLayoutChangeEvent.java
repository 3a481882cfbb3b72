package com.aldatro.video.model;

/**
 * Posted when the layout of the timeline item views changed.
 */
public class ItemViewLayoutChangeEvent extends BaseEvent {
}
