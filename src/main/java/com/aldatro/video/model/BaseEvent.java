package com.aldatro.video.model;

/**
 * Common type of the events posted on the editor's and the app's event buses; subscribers take a
 * BaseEvent and tell the events apart with instanceof.
 */
public class BaseEvent {
}
