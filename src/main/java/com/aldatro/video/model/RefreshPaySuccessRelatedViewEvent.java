package com.aldatro.video.model;

/**
 * Posted after a purchase, so views that depend on VIP state refresh.
 */
public class RefreshPaySuccessRelatedViewEvent extends BaseEvent {
}
