package com.aldatro.video.model;

/**
 * config.json of a blend effect: the blend shader file, relative to the effect folder.
 */
public class EffectBlendBean {
    public String shaderPath;
}
