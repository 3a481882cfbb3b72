package com.aldatro.video.model;

/**
 * Posted after the editor's tool selection changed, so its tool list reloads.
 */
public class RefreshEditorRVEvent extends BaseEvent {
}
