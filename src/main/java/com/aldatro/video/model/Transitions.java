package com.aldatro.video.model;

/**
 * A transition of a PAG template: a PAG file blending two images.
 */
public class Transitions {
    private Effects.Parameter parameter;

    public Effects.Parameter getParameter() {
        return parameter;
    }
}
