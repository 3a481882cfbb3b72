/*
 * Shows a preview thumbnail of one progress style. refreshPreview wraps the current
 * ProgressStyleBean in a throwaway ProgressLayer with two fixed ranges, asks ProgressRenderer for
 * an 80x40dp bitmap and displays it centred inside the view. setStyleBean only stores the bean, so
 * refreshPreview must be called after it.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.ProgressStyleBean;

import app.overlay.ProgressRenderer;

import display.DensityUtils;

public class ProgressStyleView extends AppCompatImageView {
    private ProgressStyleBean styleBean;

    public ProgressStyleView(Context context) {
        super(context);
    }

    public ProgressStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void refreshPreview() {
        // Without a bean nothing is drawn and any earlier preview stays.
        if (styleBean == null) {
            return;
        }
        ProgressLayer layer = new ProgressLayer();
        layer.setStyleBean(styleBean);
        layer.getProgressRanges().add(new ProgressLayer.ProgressRange(0L, 1000L, 2000L));
        layer.getProgressRanges().add(new ProgressLayer.ProgressRange(1000L, 1000L, 2000L));
        Bitmap bitmap = ProgressRenderer.getInstance().render(layer, new Size(DensityUtils.dpToPx(80.0F), DensityUtils.dpToPx(40.0F)),
                1000L, 2000L);
        // A null render also leaves the earlier preview in place.
        if (bitmap == null) {
            return;
        }
        setImageBitmap(bitmap);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public ProgressStyleBean getStyleBean() {
        return styleBean;
    }

    public void setStyleBean(ProgressStyleBean styleBean) {
        this.styleBean = styleBean;
    }
}
