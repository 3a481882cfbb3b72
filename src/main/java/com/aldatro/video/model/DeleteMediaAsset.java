package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.VideoTextEntity;

/**
 * Asks the editor to delete the selected media asset or, when there is none, the selected text.
 */
public class DeleteMediaAsset extends BaseEvent {
    public MediaAsset selectedMediaAsset;
    public VideoTextEntity entity;

    public DeleteMediaAsset(MediaAsset selectedMediaAsset, VideoTextEntity entity) {
        this.selectedMediaAsset = selectedMediaAsset;
        this.entity = entity;
    }
}
