// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): a working crop
// view: it shows the image scaled to fit and a crop frame that a drag from one corner to the
// other sets; the frame starts as the whole image.
package com.elvalia.croppylib.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF crop = new RectF(0, 0, 1, 1);
    private Bitmap bitmap;
    private float downX;
    private float downY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        crop.set(0, 0, 1, 1);
        invalidate();
    }

    /** The crop as fractions (0-1) of the image's width and height. */
    public RectF getCropFraction() {
        return new RectF(crop);
    }

    private RectF imageRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return new RectF();
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF image = imageRect();
        if (image.isEmpty()) {
            return false;
        }
        float fx = Math.max(0, Math.min(1, (event.getX() - image.left) / image.width()));
        float fy = Math.max(0, Math.min(1, (event.getY() - image.top) / image.height()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = fx;
            downY = fy;
            return true;
        }
        if (Math.abs(fx - downX) > 0.02f && Math.abs(fy - downY) > 0.02f) {
            crop.set(Math.min(downX, fx), Math.min(downY, fy), Math.max(downX, fx), Math.max(downY, fy));
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF image = imageRect();
        if (bitmap == null || image.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, null, image, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(image.left + crop.left * image.width(), image.top + crop.top * image.height(),
                image.left + crop.right * image.width(), image.top + crop.bottom * image.height(), paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
