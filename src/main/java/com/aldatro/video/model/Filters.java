package com.aldatro.video.model;

/**
 * A filter of a PAG template ("Pag" or "LUT"); times in milliseconds.
 */
public class Filters {
    public String effectType;
    public Effects.Parameter parameter;
    public int startOffset;
    public int endOffset;
    /** 0 or less: as long as the images. */
    public int duration;
    /** 1 for the opening credits, which show the first image. */
    public int isOpeningCredits;
}
