/*
 * Draws the bean's sample path at the largest scale that fits both sides of the view, centred,
 * with room for the stroke thickness.
 */
package com.aldatro.video.ui.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aldatro.video.model.DoodlePaintBean;

/**
 * Sample of a doodle brush in the brush list: the bean's sample path drawn with its paint,
 * fitted into the view.
 */
public class DoodlePreviewView extends View {
    private DoodlePaintBean paintBean;
    private final RectF bounds = new RectF();

    public DoodlePreviewView(Context context) {
        this(context, null);
    }

    public DoodlePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Draws in software instead of on a hardware layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setPaintBean(DoodlePaintBean paintBean) {
        this.paintBean = paintBean;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paintBean == null || paintBean.path == null || paintBean.paint == null) {
            return;
        }
        paintBean.path.computeBounds(bounds, true);
        float stroke = paintBean.paint.getStrokeWidth();
        // Adds the stroke width on each side so the line's thickness fits inside the view.
        float w = bounds.width() + stroke * 2;
        float h = bounds.height() + stroke * 2;
        if (w <= 0 || h <= 0) {
            return;
        }
        // The tighter axis sets the scale: a 200x100 view and a 50x50 padded path give min(4, 2) =
        // 2.
        float scale = Math.min(getWidth() / w, getHeight() / h);
        canvas.save();
        // Applied in reverse order: the path's centre is moved to the origin, scaled, then moved
        // to the view's centre.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-bounds.centerX(), -bounds.centerY());
        // Draws with a copy, so the bean's own paint is never used directly for drawing.
        canvas.drawPath(paintBean.path, new Paint(paintBean.paint));
        canvas.restore();
    }
}
