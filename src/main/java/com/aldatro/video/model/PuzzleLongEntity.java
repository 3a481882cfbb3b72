package com.aldatro.video.model;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * One picture of a long picture: its file (and cropped copy), flips, offset from the previous
 * picture, the bitmap's own rectangle and where it is drawn.
 */
public class PuzzleLongEntity {
    public String filePath;
    public String cropPath;
    public boolean flipX;
    public boolean flipY;
    public float offsetX;
    public float offsetY;
    public Rect originRect;
    public RectF distRect;
    public boolean selected;

    public boolean isInRect(float x, float y) {
        return distRect != null && distRect.contains(x, y);
    }
}
