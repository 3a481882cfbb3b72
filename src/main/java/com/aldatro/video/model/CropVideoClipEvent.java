package com.aldatro.video.model;

import android.graphics.Rect;

/**
 * Carries the crop rectangle chosen for the selected video clip.
 */
public class CropVideoClipEvent extends BaseEvent {
    public Rect rect;
}
