/*
 * Measures an ImageView whose width comes from the parent's measure spec and whose height is set
 * to keep the drawable's aspect ratio, rounded up. Without a drawable, the usual ImageView
 * measurement is used.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import log.Logger;

public class ResizableImageView extends ImageView {

    private static final String TAG = ResizableImageView.class.getSimpleName();

    public ResizableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ResizableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = this.getDrawable();
        try {
            if (d != null) {
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                // For example, a width of 300 with a 200×100 drawable gives ceil(300 × 100 / 200)
                // = 150.
                int height = (int) Math.ceil((float) width * (float) d.getIntrinsicHeight() / (float) d.getIntrinsicWidth());
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
