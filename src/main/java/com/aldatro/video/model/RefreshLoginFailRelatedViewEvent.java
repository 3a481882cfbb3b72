package com.aldatro.video.model;

/**
 * Posted when login failed or was cancelled.
 */
public class RefreshLoginFailRelatedViewEvent extends BaseEvent {
}
