package com.aldatro.video.model;

/**
 * An overlay of a PAG template ("Pag" or "LUT"); times in milliseconds, null when not given.
 */
public class OverLay {
    public String effectType;
    public Effects.Parameter parameter;
    public Integer startOffset;
    public Integer duration;
}
