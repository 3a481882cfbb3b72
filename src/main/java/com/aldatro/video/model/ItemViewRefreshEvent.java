package com.aldatro.video.model;

/**
 * Asks the timeline item handlers to refresh their item views.
 */
public class ItemViewRefreshEvent extends BaseEvent {
}
