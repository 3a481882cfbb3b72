/*
 * Shows the current colour as a circle over a transparency-grid bitmap that has been cut to the
 * same circle, so translucent colours let the grid show through. The cut bitmap is rebuilt in
 * onSizeChanged from the sizes that onMeasure records. setColor only changes the circle paint and
 * invalidates the view, and onDraw layers that circle over the cached bitmap.
 */
package com.aldatro.video.widget.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.douchuangzuo.ttcreate.R;

public class ColorPreviewView extends View {
    private  final Bitmap transparentBitmap;
    private Bitmap previewBitmap;
    private RectF previewRect;
    private Paint bitmapPaint;
    private Paint circlePaint;
    private int height;
    private int width;
    private final PorterDuffXfermode xferMode;


    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        transparentBitmap =BitmapFactory.decodeResource(getResources(), R.drawable.bg_trans_02);
        bitmapPaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        xferMode =new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Starts as opaque red, the same as the picker's initial hue.
        circlePaint.setColor(Color.argb(255, 255, 0, 0));
        circlePaint.setStyle(Paint.Style.FILL);
    }
    // 将透明格子背景裁剪成圆形
    private void drawPreview() {
        // Draws the grid into a saved layer, then composites an opaque circle over it with DST_IN,
        // which keeps grid pixels only where the circle covers them.
        previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas previewCanvas = new Canvas(previewBitmap);
        int i = previewCanvas.saveLayerAlpha(previewRect, 0xFF, Canvas.ALL_SAVE_FLAG);
        previewCanvas.drawBitmap(transparentBitmap, 0, 0, bitmapPaint);
        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas circleCanvas = new Canvas(circleBitmap);
        int colorAlpha = circlePaint.getAlpha();
        // Forcing the mask fully opaque makes the cut independent of the current colour's alpha.
        circlePaint.setAlpha(0xFF);
        circleCanvas.drawCircle(width / 2f, height / 2f, width / 2f, circlePaint);
        circlePaint.setXfermode(xferMode);
        previewCanvas.drawBitmap(circleBitmap, 0, 0, circlePaint);
        previewCanvas.restoreToCount(i);
        // Clearing the mode and restoring the alpha afterwards lets onDraw use the same paint to
        // draw the colour normally.
        circlePaint.setXfermode(null);
        circlePaint.setAlpha(colorAlpha);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Relies on onSizeChanged having already built previewBitmap.
        canvas.drawBitmap(previewBitmap,0,0,bitmapPaint);
        canvas.drawCircle(width/2f, height/2f, width/2f,circlePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the spec sizes as they are, whatever the mode, and the circle radius is half this
        // width.
        width= MeasureSpec.getSize(widthMeasureSpec);
        height= MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        previewRect=new RectF(0,0,width,height);
        drawPreview();
    }

    public void setColor(int color){
        circlePaint.setColor(color);
        invalidate();
    }

}
