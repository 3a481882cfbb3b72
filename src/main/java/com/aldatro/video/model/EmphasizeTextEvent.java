package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.VideoTextEntity;

/**
 * Carries the style of the text entity to the emphasized token being edited; cache tells whether
 * the change is kept in the edit history.
 */
public class EmphasizeTextEvent extends BaseEvent {
    public VideoTextEntity textEntity;
    public boolean cache = true;

    public EmphasizeTextEvent(VideoTextEntity textEntity) {
        this.textEntity = textEntity;
    }
}
