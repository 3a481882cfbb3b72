package com.aldatro.video.model;

/**
 * Posted after a successful login, so views that depend on the user refresh.
 */
public class RefreshLoginSuccessRelatedViewEvent extends BaseEvent {
}
