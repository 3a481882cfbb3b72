/*
 * Renders a string into a new ARGB_8888 bitmap using the style fields: a solid background when one
 * is set, then filled text with a drop shadow, then an optional outline. textAsBitmap overwrites
 * mText, textSize, width and height, and typeface too when fontFile is set, so afterwards those
 * fields describe the last bitmap rendered.
 */
package com.aldatro.video.ui.edit.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import display.DensityUtils;

import com.aldatro.video.base.JFTBaseApplication;

public class TextInfo {
    public Typeface typeface;//字体,可以不指定
    /**
     * Output of textAsBitmap: width is the estimated text width before padding, and height is the
     * bitmap height in pixels.
     */
    public float width = 0f;
    public float height = 0f;

    public float spacingMult = 1.0f;
    public float spacingAdd = 0.0f;

    /**
     * In textAsBitmap this alpha applies only to a non-transparent background; the text uses
     * textColor with its own alpha.
     */
    public int textAlpha = 255;//0-255
    public int textColor = Color.WHITE;

    public float textSize = 64f;//字体大小

    public int shadowColor = Color.TRANSPARENT;
    public int borderColor = Color.TRANSPARENT;
    public int backgroundColor = Color.TRANSPARENT;

    public int borderSize = 2;
    public int shadowSize = 8;

    public float textDx = 0;
    public float textDy = 0;
    public String fontFile;
    public String mText = "";

    public static final android.text.Layout.Alignment CENTER =  android.text.Layout.Alignment.ALIGN_CENTER;

    /**
     * 获得文字生成的bitmap
     */
    public Bitmap textAsBitmap(String string) {
        mText = string;
        // Replaces any textSize set by the caller with 24 dp on every call.
        this.textSize = DensityUtils.dpToPx(JFTBaseApplication.instance, 24);
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(this.textSize);

        if (!TextUtils.isEmpty(fontFile)) {
            // A set fontFile is reloaded on each call and replaces any typeface assigned directly.
            typeface = Typeface.createFromFile(fontFile);
        }

        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setShadowLayer(shadowSize, 5, 5, shadowColor);

        TextPaint borderTextPaint = new TextPaint();
        borderTextPaint.setAntiAlias(true);
        borderTextPaint.setColor(this.borderColor);
        borderTextPaint.setTextSize(this.textSize);
        borderTextPaint.setStrokeWidth(borderSize);

        if (typeface != null) {
            borderTextPaint.setTypeface(typeface);
        }
        borderTextPaint.setStyle(Paint.Style.STROKE);

        // Estimates the width as textSize per character plus 20: "abc" at 72 px gives 236, then a
        // 246 px layout and a 256 px bitmap, with the centred layout placing the text in the
        // middle of the extra space.
        width = (int) (mText.length() * textSize + 20);

        StaticLayout staticLayout = new StaticLayout(mText, textPaint, (int) width + 10, CENTER, spacingMult, spacingAdd, true);
        StaticLayout borderLayout = new StaticLayout(mText, borderTextPaint, (int) width + 10, CENTER, spacingMult, spacingAdd, true);
        // Uses at least textSize so the bitmap is never shorter than one line of the configured
        // size.
        height = (int) Math.max(staticLayout.getHeight(), textSize);

        Bitmap bitmap = Bitmap.createBitmap((int) width + 20, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The translation shifts only the layouts drawn after it; drawColor and drawARGB still
        // fill the whole bitmap.
        canvas.translate(textDx, textDy);
        if (backgroundColor == Color.TRANSPARENT) {
            canvas.drawColor(backgroundColor);
        } else {
            canvas.drawARGB(this.textAlpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
        }
        //文字阴影
        staticLayout.draw(canvas);
        // The outline is drawn after the filled text so its stroke lies on top; it is skipped when
        // the border colour is transparent or the width is 0.
        if (borderColor != Color.TRANSPARENT && borderSize != 0) {
            // 描边
            canvas.drawColor(Color.TRANSPARENT);
            borderLayout.draw(canvas);
        }
        return bitmap;
    }
}
