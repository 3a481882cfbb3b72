package com.aldatro.video.widget.mask;

import android.content.Context;
import android.graphics.PointF;
import android.widget.FrameLayout;

/**
 * Base of the mask controllers drawn over the video: a frame holding the handles, placed by
 * translation. size is the mask's size in pixels; offset is how far the controller sits above the
 * mask's top edge (the height of its top handle row).
 */
public class BaseMaskView extends FrameLayout {
    protected PointF size = new PointF();
    protected int offset;

    public BaseMaskView(Context context) {
        super(context);
        setClipChildren(false);
    }
}
