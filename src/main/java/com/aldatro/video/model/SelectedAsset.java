package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;

/**
 * The editor's current selection, posted whenever it changes: at most one of a media asset, a
 * text, an attached music, an effect or a watermark. An empty one means nothing is selected.
 */
public class SelectedAsset extends BaseEvent {
    public MediaAsset selectedMediaAsset;
    public VideoTextEntity entity;
    public MediaAssetsComposition.AttachedMusic selectedAttachedMusic;
    public VideoEffects selectedVideoEffects;
    public WatermarkingEntity watermarkingEntity;
    /** True when the text was selected by a touch on the preview. */
    public boolean isTouchSend;

    public SelectedAsset() {
    }

    public SelectedAsset(MediaAsset selectedMediaAsset) {
        this.selectedMediaAsset = selectedMediaAsset;
    }

    public SelectedAsset(VideoTextEntity entity) {
        this.entity = entity;
    }

    public SelectedAsset(VideoTextEntity entity, boolean isTouchSend) {
        this.entity = entity;
        this.isTouchSend = isTouchSend;
    }

    public SelectedAsset(MediaAssetsComposition.AttachedMusic selectedAttachedMusic) {
        this.selectedAttachedMusic = selectedAttachedMusic;
    }

    public SelectedAsset(VideoEffects selectedVideoEffects) {
        this.selectedVideoEffects = selectedVideoEffects;
    }

    public SelectedAsset(WatermarkingEntity watermarkingEntity) {
        this.watermarkingEntity = watermarkingEntity;
    }

    public static SelectedAsset createEmpty() {
        return new SelectedAsset();
    }

    public boolean isSelected() {
        return selectedMediaAsset != null || entity != null || selectedAttachedMusic != null
                || selectedVideoEffects != null || watermarkingEntity != null;
    }
}
