package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

/**
 * Posted after the composition was replaced or rebuilt; carries the composition now in use.
 */
public class ResetCompositionEvent extends BaseEvent {
    private final TemplateMediaAssetsComposition composition;

    public ResetCompositionEvent(TemplateMediaAssetsComposition composition) {
        this.composition = composition;
    }

    public TemplateMediaAssetsComposition getComposition() {
        return composition;
    }
}
