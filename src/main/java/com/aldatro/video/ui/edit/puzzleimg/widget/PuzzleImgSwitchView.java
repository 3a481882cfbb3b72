/*
 * Dims the whole preview, strokes every shape of the model on top, and reports the shape under the
 * finger when it lifts. bind stores the model and sizes this view to the preview size. That way
 * the shape fractions map to the same pixels as in the preview. Shapes are tested in model order,
 * and the first one holding the lift point is reported.
 */
package com.aldatro.video.ui.edit.puzzleimg.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldatro.video.model.PuzzleImgModel;

/**
 * Overlay for swapping pictures between collage shapes: it dims the preview, outlines every shape
 * and reports the shape the user taps.
 */
public class PuzzleImgSwitchView extends View {
    private PuzzleImgModel model;
    private Size size;
    private TouchCallback touchCallback;
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface TouchCallback {
        void onShapeTouched(PuzzleImgModel.ShapeMode shapeMode);
    }

    public PuzzleImgSwitchView(Context context) {
        super(context);
        dimPaint.setColor(Color.parseColor("#66000000"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#FF4A5B"));
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Lays the overlay out at the preview size, centred in its parent. */
    public void bind(PuzzleImgModel model, Size size) {
        this.model = model;
        this.size = size;
        // A null size keeps the current layout params.
        if (size != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.getWidth(), size.getHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            setLayoutParams(params);
        }
        invalidate();
    }

    public void setTouchCallback(TouchCallback callback) {
        this.touchCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dim layer is drawn even when no model is bound.
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        if (model == null) {
            return;
        }
        for (PuzzleImgModel.ShapeMode shape : model.getShapeModes()) {
            canvas.drawPath(PuzzleImgLayoutView.buildPath(shape, getWidth(), getHeight()), linePaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed so the whole gesture stays here, but only the lift point selects
        // a shape; where the finger went down does not matter.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (model == null || touchCallback == null) {
            return true;
        }
        for (PuzzleImgModel.ShapeMode shape : model.getShapeModes()) {
            Path path = PuzzleImgLayoutView.buildPath(shape, getWidth(), getHeight());
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Region region = new Region();
            // Region.setPath needs a clip region; the bounding box, rounded outward, keeps the
            // whole polygon. The test then follows the polygon itself, not its box.
            region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom)));
            // Coordinates are truncated to whole pixels. Where shapes overlap, the earlier one in
            // the list wins; a lift outside every shape reports nothing.
            if (region.contains((int) event.getX(), (int) event.getY())) {
                touchCallback.onShapeTouched(shape);
                break;
            }
        }
        return true;
    }
}
