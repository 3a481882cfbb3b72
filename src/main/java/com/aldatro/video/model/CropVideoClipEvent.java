package com.aldatro.video.model;

import com.aldatro.video.ui.template.model.Rect;

/**
 * Carries the crop rectangle of the selected video clip, in fractions of the frame.
 */
public class CropVideoClipEvent extends BaseEvent {
    public Rect rect;
}
