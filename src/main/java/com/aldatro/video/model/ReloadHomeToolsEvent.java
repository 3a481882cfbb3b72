package com.aldatro.video.model;

/**
 * Asks the home screens to reload their tool cells.
 */
public class ReloadHomeToolsEvent extends BaseEvent {
}
