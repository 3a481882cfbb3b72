package com.aldatro.video.model;

/**
 * Asks the editor to refresh its main view.
 */
public class RefreshMainViewEvent extends BaseEvent {
}
