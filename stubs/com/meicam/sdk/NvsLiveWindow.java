// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Preview of a connected timeline: shows the clip frame under the current position (decoded by
 * ffmpeg, without effects), fitted into the timeline's frame.
 */
public class NvsLiveWindow extends View {
    private static final long NONE = Long.MIN_VALUE;
    private static final ExecutorService FRAMES = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "nvs-live-window");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicLong pending = new AtomicLong(NONE);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private NvsTimeline timeline;
    /** 0 crops the timeline frame to fill the view, 1 stretches it, 2 fits it. */
    int fillMode;

    public NvsLiveWindow(Context context) {
        super(context);
    }

    public NvsLiveWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the frame at a position in the background; only the latest request is served. */
    void showFrame(NvsTimeline timeline, long position) {
        this.timeline = timeline;
        if (pending.getAndSet(position) != NONE) {
            return;
        }
        FRAMES.execute(() -> {
            long at = pending.getAndSet(NONE);
            Bitmap bitmap = NvsStreamingContext.grabFrame(timeline, at, 720);
            NvsFFmpeg.onMain(() -> {
                if (this.timeline == timeline) {
                    frame = bitmap;
                    invalidate();
                }
            });
        });
    }

    void disconnect() {
        timeline = null;
        frame = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (timeline == null || width == 0 || height == 0) {
            return;
        }
        float aspect = timeline.videoRes.imageHeight > 0
                ? timeline.videoRes.imageWidth / (float) timeline.videoRes.imageHeight : width / (float) height;
        RectF area = fillMode == 1 ? new RectF(0, 0, width, height) : fit(aspect, width, height, fillMode == 0);
        paint.setColor(Color.BLACK);
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        canvas.drawRect(area, paint);
        if (frame != null) {
            RectF inner = fit(frame.getWidth() / (float) frame.getHeight(), area.width(), area.height(), false);
            inner.offset(area.left, area.top);
            canvas.drawBitmap(frame, null, inner, paint);
        }
        canvas.restore();
    }

    private static RectF fit(float aspect, float width, float height, boolean cover) {
        float w = width;
        float h = width / aspect;
        if (cover ? h < height : h > height) {
            h = height;
            w = height * aspect;
        }
        return new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }
}
