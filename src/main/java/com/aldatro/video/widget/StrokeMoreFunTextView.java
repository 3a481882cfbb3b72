/*
 * Renders one line of text centred in the view, in up to four passes on a shared paint:
 * background, outer outline, inner outline, then a fill in a colour or a repeating bitmap texture.
 * The setters parse colour strings and store them, and a fully transparent colour switches its
 * layer off. The outline width follows the text size after it has been shrunk to fit. The shadow
 * is drawn at most once: under the outer outline, else under the inner one, else under the fill
 * when no texture is set.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of a predefined text style: the text drawn centred with two outlines (outer and inner),
 * a shadow, a background colour and a fill that is either a colour or a picture texture.
 */
public class StrokeMoreFunTextView extends View {
    private String text = "";
    private float textSize = 40;
    private int textColor = Color.WHITE;
    private int innerOutlineColor = Color.TRANSPARENT;
    private int outerOutlineColor = Color.TRANSPARENT;
    private int backgroundColor = Color.TRANSPARENT;
    private int shadowColor = Color.TRANSPARENT;
    private Bitmap texture;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    public StrokeMoreFunTextView(Context context) {
        this(context, null);
    }

    public StrokeMoreFunTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty or unparsable strings return the fallback instead of throwing.
     */
    private static int parse(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextSize(float size) {
        this.textSize = size;
        invalidate();
    }

    public void setTextColor(String color) {
        textColor = parse(color, Color.WHITE);
        invalidate();
    }

    public void setInnerOutlineColor(String color) {
        innerOutlineColor = parse(color, Color.TRANSPARENT);
        invalidate();
    }

    public void setOuterOutlineColor(String color) {
        outerOutlineColor = parse(color, Color.TRANSPARENT);
        invalidate();
    }

    public void setBackgroundColor(String color) {
        backgroundColor = parse(color, Color.TRANSPARENT);
        invalidate();
    }

    public void setShadowColor(String color) {
        shadowColor = parse(color, Color.TRANSPARENT);
        invalidate();
    }

    /** Name of a drawable used as the fill texture; empty means a plain colour fill. */
    public void setImgName(String name) {
        texture = null;
        if (!TextUtils.isEmpty(name)) {
            // Only the text before the last dot names the drawable, so "star.png" looks up "star".
            // An unknown name gives id 0 and leaves the plain colour fill.
            String resName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            int id = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
            if (id != 0) {
                texture = BitmapFactory.decodeResource(getResources(), id);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(backgroundColor) != 0) {
            canvas.drawColor(backgroundColor);
        }
        if (text.isEmpty()) {
            return;
        }
        paint.setTextSize(textSize);
        // Shrinks the size until the text fits the width.
        float width = paint.measureText(text);
        // Text measuring 500 px in a 400 px view exceeds the 360 px limit, so size 40 becomes 40 *
        // 360 / 500 = 28.8. The width > 0 check keeps the ratio from dividing by zero.
        if (width > getWidth() * 0.9f && width > 0) {
            paint.setTextSize(textSize * getWidth() * 0.9f / width);
        }
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = (getWidth() - paint.measureText(text)) / 2f;
        // Shifts the baseline so that the vertical centre of the glyph bounds sits on the view
        // centre; x uses the width measured after any shrink.
        float y = getHeight() / 2f - bounds.exactCenterY();
        // The outline width is an eighth of the final size, for example 5 px at size 40. The outer
        // outline is twice that, so it shows around the inner one.
        float stroke = paint.getTextSize() / 8f;

        // The paint is reused across frames, so a texture shader left by the previous fill must be
        // cleared before the outlines are drawn.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (Color.alpha(outerOutlineColor) != 0) {
            paint.setColor(outerOutlineColor);
            paint.setStrokeWidth(stroke * 2);
            if (Color.alpha(shadowColor) != 0) {
                paint.setShadowLayer(stroke, stroke / 2, stroke / 2, shadowColor);
            }
            canvas.drawText(text, x, y, paint);
            paint.clearShadowLayer();
        }
        if (Color.alpha(innerOutlineColor) != 0) {
            paint.setColor(innerOutlineColor);
            paint.setStrokeWidth(stroke);
            // The inner outline gets the shadow only when no outer outline took it, so the shadow
            // is not drawn twice.
            if (Color.alpha(outerOutlineColor) == 0 && Color.alpha(shadowColor) != 0) {
                paint.setShadowLayer(stroke, stroke / 2, stroke / 2, shadowColor);
            }
            canvas.drawText(text, x, y, paint);
            paint.clearShadowLayer();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        // A texture shader replaces the fill colour, and a textured fill gets no shadow.
        if (texture != null) {
            paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else if (Color.alpha(innerOutlineColor) == 0 && Color.alpha(outerOutlineColor) == 0 && Color.alpha(shadowColor) != 0) {
            paint.setShadowLayer(stroke, stroke / 2, stroke / 2, shadowColor);
        }
        canvas.drawText(text, x, y, paint);
        paint.clearShadowLayer();
        paint.setShader(null);
    }
}
