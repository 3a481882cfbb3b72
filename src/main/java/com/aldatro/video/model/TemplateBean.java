package com.aldatro.video.model;

import java.util.List;

/**
 * A PAG template's template.json: its effects, transitions, how many images it takes and whether
 * it holds a video.
 */
public class TemplateBean {
    private Effects effects;
    private List<RhythmEffectsGroup> rhythmEffectsGroup;
    private MaterialLimitBean material_limit;
    private int hasVideo;

    public Effects getEffects() {
        return effects;
    }

    public List<RhythmEffectsGroup> getRhythmEffectsGroup() {
        return rhythmEffectsGroup;
    }

    public MaterialLimitBean getMaterial_limit() {
        return material_limit;
    }

    /**
     * 1 when the template holds a video.
     */
    public int getHasVideo() {
        return hasVideo;
    }
}
