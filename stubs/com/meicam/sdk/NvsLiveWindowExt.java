// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/** The editor's preview view; see NvsLiveWindow. */
public class NvsLiveWindowExt extends NvsLiveWindow {

    public NvsLiveWindowExt(Context context) {
        super(context);
    }

    public NvsLiveWindowExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillMode(int mode) {
        fillMode = mode;
        invalidate();
    }

    /** Without a GL surface there is nothing to make see-through; the call is accepted. */
    public void setOpaque(boolean opaque) {
    }

    public void setBackgroundColor(float r, float g, float b) {
        setBackgroundColor(Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
    }

    /** What the view shows now, or null before it is laid out. */
    public Bitmap getBitmap() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
