package com.aldatro.video.model;

/**
 * Posted after drafts were saved or deleted, so draft lists reload.
 */
public class RefreshDrafts extends BaseEvent {
}
