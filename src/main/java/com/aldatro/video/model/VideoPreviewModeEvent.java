package com.aldatro.video.model;

/**
 * Switches the editor's full preview mode on or off.
 */
public class VideoPreviewModeEvent extends BaseEvent {
    public boolean previewMode;

    public VideoPreviewModeEvent(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
