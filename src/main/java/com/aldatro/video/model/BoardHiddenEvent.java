package com.aldatro.video.model;

/**
 * Posted when the soft keyboard was hidden.
 */
public class BoardHiddenEvent extends BaseEvent {
}
