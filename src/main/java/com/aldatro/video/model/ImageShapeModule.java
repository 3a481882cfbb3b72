package com.aldatro.video.model;

/**
 * A shape drawn on a picture: its kind (mode) and paint - opacity in percent, stroke width,
 * dash gap, and stroke and fill colours ("#aarrggbb" or "#rrggbb").
 */
public class ImageShapeModule {
    public int mode;
    public float alpha = 100;
    public float strokeWidth = 5;
    public float strokeGapWidth;
    public String strokeColor = "#ffffff";
    public String fillColor = "#00000000";
}
