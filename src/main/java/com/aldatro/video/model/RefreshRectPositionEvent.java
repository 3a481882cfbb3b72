package com.aldatro.video.model;

/**
 * Asks the preview to recompute the selection rectangle of the selected item.
 */
public class RefreshRectPositionEvent extends BaseEvent {
}
