// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A strip of thumbnails of clip parts, as wide as their length at the given scale. */
public class NvsMultiThumbnailSequenceView extends View {
    private final List<ThumbnailSequenceDesc> descs = new ArrayList<>();
    private final NvsIconGenerator icons = new NvsIconGenerator();
    private final Map<String, Bitmap> loaded = new HashMap<>();
    private final Map<Long, String> requests = new HashMap<>();
    private double pixelPerMicrosecond = 1080 / 15e6;

    public static class ThumbnailSequenceDesc {
        public String mediaFilePath;
        public long inPoint;
        public long outPoint;
        public long trimIn;
        public long trimOut;
        public boolean stillImageHint;
    }

    public NvsMultiThumbnailSequenceView(Context context) {
        this(context, null);
    }

    public NvsMultiThumbnailSequenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icons.setIconCallback((bitmap, timestamp, taskId) -> {
            String key = requests.remove(taskId);
            if (key != null) {
                loaded.put(key, bitmap);
                invalidate();
            }
        });
    }

    public void setThumbnailSequenceDescArray(ArrayList<ThumbnailSequenceDesc> array) {
        descs.clear();
        if (array != null) {
            descs.addAll(array);
        }
        requestLayout();
        invalidate();
    }

    public void setPixelPerMicrosecond(double pixelPerMicrosecond) {
        this.pixelPerMicrosecond = pixelPerMicrosecond;
        requestLayout();
        invalidate();
    }

    /**
     * The SDK's view is a HorizontalScrollView that scrolls its own strip, while this stub is a
     * plain View measured to the full strip width, so it does no scrolling of its own.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long end = 0;
        for (ThumbnailSequenceDesc desc : descs) {
            end = Math.max(end, desc.outPoint);
        }
        int width = (int) Math.ceil(end * pixelPerMicrosecond);
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = getHeight();
        if (size <= 0 || pixelPerMicrosecond <= 0) {
            return;
        }
        for (ThumbnailSequenceDesc desc : descs) {
            int left = (int) (desc.inPoint * pixelPerMicrosecond);
            int right = (int) (desc.outPoint * pixelPerMicrosecond);
            double scale = desc.outPoint > desc.inPoint ? (desc.trimOut - desc.trimIn) / (double) (desc.outPoint - desc.inPoint) : 1;
            canvas.save();
            canvas.clipRect(left, 0, right, size);
            for (int x = left; x < right; x += size) {
                long time = desc.stillImageHint ? 0 : desc.trimIn + (long) ((x - left) / pixelPerMicrosecond * scale);
                Bitmap bitmap = thumbnail(desc.mediaFilePath, time);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, new Rect(x, 0, x + size, size), null);
                }
            }
            canvas.restore();
        }
    }

    private Bitmap thumbnail(String path, long time) {
        String key = path + '@' + time;
        Bitmap bitmap = loaded.get(key);
        if (bitmap == null && path != null && !requests.containsValue(key)) {
            requests.put(icons.getIcon(path, time, 0), key);
        }
        return bitmap;
    }
}
