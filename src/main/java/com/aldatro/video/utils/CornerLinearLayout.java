/*
 * Gives a LinearLayout rounded corners by setting a view outline with a fixed radius and clipping
 * drawing to it.
 */
package com.aldatro.video.utils;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

/**
 * LinearLayout clipped to rounded corners.
 */
public class CornerLinearLayout extends LinearLayout {
    private static final float CORNER_DP = 6f;

    public CornerLinearLayout(Context context) {
        this(context, null);
    }

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converts 6 dp to pixels. For example, on a density-3 screen the radius is 18 pixels.
        final float radius = CORNER_DP * context.getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Built from the view's current width and height whenever the outline is
                // requested.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this, the outline only shapes the shadow; with it, background and children are
        // clipped to the rounded rect.
        setClipToOutline(true);
    }
}
