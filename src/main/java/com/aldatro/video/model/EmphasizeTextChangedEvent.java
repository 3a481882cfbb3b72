package com.aldatro.video.model;

/**
 * Posted after the emphasized tokens of a text were applied; carries the selection to show.
 */
public class EmphasizeTextChangedEvent extends BaseEvent {
    public SelectedAsset selectedAsset;

    public EmphasizeTextChangedEvent(SelectedAsset selectedAsset) {
        this.selectedAsset = selectedAsset;
    }
}
