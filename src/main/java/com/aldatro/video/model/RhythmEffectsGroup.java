package com.aldatro.video.model;

import java.util.List;

/**
 * A group of transitions of a PAG template.
 */
public class RhythmEffectsGroup {
    private List<Transitions> transitions;

    public List<Transitions> getTransitions() {
        return transitions;
    }
}
