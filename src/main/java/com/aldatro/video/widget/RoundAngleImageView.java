/*
 * Draws an ImageView with rounded corners by first drawing the whole view into an offscreen ARGB
 * bitmap. It then erases each enabled corner with a filled shape painted in DST_OUT mode and
 * copies the result onto the real canvas. The corner radii are set once in initAttributes from
 * styled attributes; if all four are zero, roundSize is used instead. A view built without
 * attributes gets 5 dp on every corner. Changing roundSize later does not change the radii.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.aldatro.video.R;
import log.Logger;

@SuppressLint("AppCompatCustomView")
public class RoundAngleImageView extends ImageView {

    private final String TAG = RoundAngleImageView.class.getSimpleName();
    /**
     * Corner radii in pixels. Each one controls the size of the area erased at that corner.
     */
    private int topLeftRadius;
    private int bottomLeftRadius;
    private int bottomRightRadius;
    private int topRightRadius;

    /**
     * Used for all four corners only when every per-corner radius is zero. The attribute defaults
     * to 5 px.
     */
    private int roundSize;

    /**
     * Its full alpha matters with DST_OUT: wherever it paints, the view's pixels become
     * transparent.
     */
    private Paint cornerPaint;
    private Paint bitmapPaint;

    /**
     * Rebuilt on each draw around a new bitmap the size of the view.
     */
    private Canvas maskCanvas;

    private boolean enableTopLeft = true, enableTopRight = true, enableBottomLeft = true, enableBottomRight = true;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * The shape runs down the left edge, across the bottom, and back along a quarter arc, covering
     * only the area outside the curve. For example, with r = 10 and height 100, it is bounded by
     * (0,90), (0,100), (10,100) and the arc.
     */
    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, getHeight() - bottomLeftRadius);
        path.lineTo(0, getHeight());
        path.lineTo(bottomLeftRadius, getHeight());
        path.arcTo(new RectF(0, getHeight() - bottomLeftRadius * 2, bottomLeftRadius * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(0, topLeftRadius);
        path.lineTo(0, 0);
        path.lineTo(topLeftRadius, 0);
        // The arc starts at the top point of the oval and sweeps −90 degrees to its left point,
        // closing the area outside the top-left curve.
        path.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90, -90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - bottomRightRadius, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - bottomRightRadius);
        // The arc goes from the right point (width, height − r) to the bottom point (width − r,
        // height) of the corner oval.
        path.arcTo(
                new RectF(getWidth() - bottomRightRadius * 2, getHeight() - bottomRightRadius * 2, getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), topRightRadius);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - topRightRadius, 0);
        // The arc runs from the top point (width − r, 0) to the right point (width, r), which
        // matches the path's current point, so no extra line segment is added.
        path.arcTo(new RectF(getWidth() - topRightRadius * 2, 0, getWidth(), topRightRadius * 2), -90, 90);
        path.close();
        canvas.drawPath(path, cornerPaint);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The values are read by position in R.styleable.RoundAngleImageView. Each corner flag
            // defaults to true, and each radius defaults to 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
            topLeftRadius = a.getDimensionPixelSize(7, 0);
            bottomLeftRadius = a.getDimensionPixelSize(6, 0);
            topRightRadius = a.getDimensionPixelSize(9, 0);
            bottomRightRadius = a.getDimensionPixelSize(8, 0);

            roundSize = a.getDimensionPixelSize(5, 5);

            enableTopLeft = a.getBoolean(1, true);
            enableTopRight = a.getBoolean(3, true);
            enableBottomLeft = a.getBoolean(0, true);
            enableBottomRight = a.getBoolean(2, true);

            // For example, if only the round-size attribute is set to 12 px, all four corners get
            // a radius of 12.
            if (topLeftRadius == 0 && bottomLeftRadius == 0 && topRightRadius == 0 && bottomRightRadius == 0) {
                topLeftRadius = bottomLeftRadius = topRightRadius = bottomRightRadius = roundSize;
            }
        } else {
            // Scales 5 by the screen density and truncates, so a density of 2.75 gives 13 px.
            topLeftRadius = (int) (5 * context.getResources().getDisplayMetrics().density);
            bottomLeftRadius = (int) (5 * context.getResources().getDisplayMetrics().density);
            topRightRadius = (int) (5 * context.getResources().getDisplayMetrics().density);
            bottomRightRadius = (int) (5 * context.getResources().getDisplayMetrics().density);
        }

        cornerPaint = new Paint();
        cornerPaint.setColor(0xFFFFFFFF);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        bitmapPaint = new Paint();
        // Copies the finished bitmap as it is, so the erased corners stay transparent on the
        // target canvas.
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // A view of zero area draws nothing. This also avoids creating a bitmap with no width
            // or height.
            if (getHeight() * getWidth() <= 0) {
                return;
            }
            Bitmap maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
            // Drawing into the offscreen canvas first means DST_OUT erases only this view's pixels
            // and not anything already under it on the real canvas.
            super.draw(maskCanvas);
            if (enableTopLeft) {
                drawTopLeftCorner(maskCanvas);
            }
            if (enableBottomLeft) {
                drawBottomLeftCorner(maskCanvas);
            }
            if (enableTopRight) {
                drawTopRightCorner(maskCanvas);
            }
            if (enableBottomRight) {
                drawBottomRightCorner(maskCanvas);
            }
            canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public int getRoundSize() {
        return roundSize;
    }

    /**
     * Stores the value only; the corner radii keep the values set in initAttributes.
     */
    public void setRoundSize(int roundSize) {
        this.roundSize = roundSize;
    }
}
