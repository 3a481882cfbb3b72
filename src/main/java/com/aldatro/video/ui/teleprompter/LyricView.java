package com.aldatro.video.ui.teleprompter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import lyric.LrcRow;

/**
 * Teleprompter text: rows with start times and durations (milliseconds). The row at the current
 * time is drawn large and bright in the middle; the text scrolls smoothly as the time advances.
 */
public class LyricView extends View {
    private List<LrcRow> lrcRows = new ArrayList<>();
    private long currentTime;
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LyricView(Context context) {
        this(context, null);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        normalPaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setTextSize(14 * density);
        highlightPaint.setTextSize(20 * density);
        normalPaint.setColor(Color.parseColor("#A5FFFFFF"));
        highlightPaint.setColor(Color.WHITE);
    }

    public void setHighlightTextSize(float size) {
        highlightPaint.setTextSize(size);
        invalidate();
    }

    public void setNormalTextSize(float size) {
        normalPaint.setTextSize(size);
        invalidate();
    }

    public void setHighlightTextColor(int color) {
        highlightPaint.setColor(color);
        invalidate();
    }

    public void setNormalTextColor(int color) {
        normalPaint.setColor(color);
        invalidate();
    }

    /** The view's own row list; callers may refill it in place. */
    public List<LrcRow> getLrcRowList() {
        return lrcRows;
    }

    public void setLrcRows(List<LrcRow> rows) {
        this.lrcRows = rows != null ? rows : new ArrayList<>();
        currentTime = Math.min(currentTime, getTotalTime());
        invalidate();
    }

    /** How many characters of the highlighted size fit in the given width. */
    public int getMaxCharsPerLine(int width) {
        float charWidth = highlightPaint.measureText("中");
        return charWidth <= 0 ? width : (int) (width / charWidth);
    }

    /** End of the last row, in milliseconds. */
    public long getTotalTime() {
        if (lrcRows.isEmpty()) {
            return 0;
        }
        LrcRow last = lrcRows.get(lrcRows.size() - 1);
        return last.getStartTime() + last.getDuration();
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /** True when the time has reached the last row's end. */
    public boolean isAtEnd() {
        return currentTime >= getTotalTime();
    }

    /** Moves to the given time in seconds. */
    public void seekTo(float seconds, boolean smooth) {
        currentTime = Math.max(0, Math.min(getTotalTime(), (long) (seconds * 1000)));
        postInvalidate();
    }

    private int currentRow() {
        for (int i = 0; i < lrcRows.size(); i++) {
            LrcRow row = lrcRows.get(i);
            if (currentTime < row.getStartTime() + row.getDuration()) {
                return i;
            }
        }
        return lrcRows.size() - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lrcRows.isEmpty()) {
            return;
        }
        int current = currentRow();
        float rowHeight = highlightPaint.getTextSize() * 1.6f;
        LrcRow row = lrcRows.get(current);
        // Fraction of the current row already read scrolls the text up by as much of a row.
        float progress = row.getDuration() > 0
                ? Math.max(0f, Math.min(1f, (currentTime - row.getStartTime()) / (float) row.getDuration())) : 0f;
        float centerY = getHeight() / 2f - progress * rowHeight;
        float x = getWidth() / 2f;
        for (int i = 0; i < lrcRows.size(); i++) {
            float y = centerY + (i - current) * rowHeight;
            if (y < -rowHeight || y > getHeight() + rowHeight) {
                continue;
            }
            Paint paint = i == current ? highlightPaint : normalPaint;
            canvas.drawText(lrcRows.get(i).getContent(), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
