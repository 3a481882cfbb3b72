// Stand-in for libpag (org.libpag): the real library renders through native code that cannot load
// on the JVM. Plain: it keeps what the code sets; currentImage draws the layers' images and texts.
package org.libpag;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PAGTextLayer extends PAGLayer {
    private final PAGText original;
    private String text;
    private PAGFont font;
    private int fillColor;
    private float fontSize;
    private int strokeColor;

    PAGTextLayer(PAGText original, long duration) {
        super(LayerTypeText, duration);
        this.original = original;
        reset();
    }

    public String text() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PAGFont font() {
        return font;
    }

    public void setFont(PAGFont font) {
        this.font = font;
    }

    public int fillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public float fontSize() {
        return fontSize;
    }

    public void setFontSize(float size) {
        fontSize = size;
    }

    public int strokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    /**
     * One line in the middle of the layer's place, in its fill colour (opaque: libpag colours
     * carry no alpha) and size, shrunk to the place's width when longer.
     */
    @Override
    void draw(Canvas canvas) {
        if (text == null || text.isEmpty()) {
            return;
        }
        RectF place = getBounds();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor | 0xFF000000);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        float width = paint.measureText(text);
        if (width > place.width()) {
            paint.setTextSize(fontSize * place.width() / width);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, place.centerX(), place.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
    }

    /** Back to the text the file holds. */
    public void reset() {
        text = original.text;
        font = new PAGFont(original.fontFamily, original.fontStyle);
        fillColor = original.fillColor;
        fontSize = original.fontSize;
        strokeColor = original.strokeColor;
    }
}
