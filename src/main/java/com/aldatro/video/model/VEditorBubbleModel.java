package com.aldatro.video.model;

/**
 * A text bubble: its image, pixel size and the rectangle inside it where the text goes (cgRect*).
 */
public class VEditorBubbleModel {
    public String path;
    public int width;
    public int height;
    public int cgRectX;
    public int cgRectY;
    public int cgRectWidth;
    public int cgRectHeight;
    public boolean isSelect;
}
