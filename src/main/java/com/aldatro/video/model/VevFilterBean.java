package com.aldatro.video.model;

import java.util.LinkedHashMap;

/**
 * The user's saved filters, by name: the values of the filter sliders.
 */
public class VevFilterBean {
    public LinkedHashMap<String, float[]> filters;
}
