package com.aldatro.video.model;

/**
 * A large tile at the top of the tools home: its image and background colour.
 */
public class ToolTopCell {
    public int resId;
    public int colorId;

    public ToolTopCell(int resId, int colorId) {
        this.resId = resId;
        this.colorId = colorId;
    }
}
