package com.aldatro.video.model;

/**
 * How many images a template takes.
 */
public class MaterialLimitBean {
    public int max_counts;
}
