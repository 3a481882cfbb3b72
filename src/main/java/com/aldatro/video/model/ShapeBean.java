package com.aldatro.video.model;

/**
 * A shape offered for masks and shape layers: its name, drawable and, once saved, its PNG file.
 */
public class ShapeBean {
    public String name;
    public int resId;
    public String filePath;

    public ShapeBean(String name, int resId) {
        this.name = name;
        this.resId = resId;
    }
}
