package com.aldatro.video.model;

/**
 * Posted when a local font was imported.
 */
public class RefreshLocalFontEvent extends BaseEvent {
}
