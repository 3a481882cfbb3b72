/*
 * Draws a horizontal time ruler for a media range, labelling whole-second points with clock times
 * and splitting the gaps with frame labels or dots. setRange sizes the outer layout to the range's
 * scaled width plus one screen width and lazily adds an inner RulerMarksView with half-screen side
 * margins, so time zero lines up with the screen center. After the next layout pass, a one-shot
 * listener hands the range, width and frame step to RulerMarksView.setup, which builds a list of
 * text positions that onDraw paints.
 */
package com.aldatro.video.ui.edit.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Range;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.utils.ScreenUtils;

import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

import util.TimeFormatUtils;

public class TimelineRulerView extends LinearLayout {
    /**
     * Created on the first setRange call and reused after that.
     */
    private RulerMarksView rulerView;
    /**
     * Half the screen width, used as the left and right margin of the marks view.
     */
    private int sideMargin;
    // frame count used for the frame labels between the time labels
    private int tickStep = 30;
    public TimelineRulerView(Context context) {
        super(context);
        initView();
    }


    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
        sideMargin = ScreenUtils.getScreenWidth(getContext()) / 2;
    }


    /**
     * Height of the marks view, also used to center labels vertically; it reads the application
     * instance, so it needs no view context.
     */
    private static int getFormatHeight() {
        return DensityUtils.dpToPx(JFTBaseApplication.instance, 15);
    }

    /**
     * The view must already have layout params, since they are read and changed here; a null value
     * would throw.
     */
    public void setRange(Range<Long> range, int tickStep) {
        if (tickStep != 0) {
            this.tickStep = tickStep;
        }
        // A zero argument keeps the previous step, and setup below is given this field.
        this.tickStep = Math.max(tickStep,this.tickStep);
        // Converts the range length to pixels with the same scale the marks view uses for its tick
        // positions.
        int fullWidth = ScreenUtils.scaleToInt(range.getUpper() - range.getLower(), getContext());
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Adding one screen width lets either end of the range scroll to the screen center.
        layoutParams.width = ScreenUtils.getScreenWidth(getContext()) + fullWidth;
        setLayoutParams(layoutParams);
        setClipChildren(false);
        if (rulerView == null) {
            rulerView = new RulerMarksView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fullWidth, getFormatHeight());
            params.setMargins(sideMargin,0,sideMargin,0);
            addView(rulerView, params);
        } else {
            // Later calls only resize the existing marks view; its margins set on creation stay.
            LinearLayout.LayoutParams params = (LayoutParams) rulerView.getLayoutParams();
            params.width = fullWidth;
            rulerView.setLayoutParams(params);
        }
        // Each call adds its own listener, and each one removes itself after its first callback,
        // so the ticks are built once per call, after the new width is laid out.
        rulerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rulerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The step is read from the field at callback time, so it reflects the latest
                // setRange call.
                rulerView.setup(range, fullWidth, TimelineRulerView.this.tickStep);
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Draws the tick labels for one range; it is given no data until setup is called.
     */
    private static class RulerMarksView extends View {
        private Paint textPaint;
        private long rangeStart;
        private long rangeEnd;
        private int tickSpacing;
        private int frameRate;
        /**
         * Rebuilt by buildTicks on each setup; before that it is empty and onDraw draws nothing.
         */
        private List<TickMark> ticks = new ArrayList<>();

        private static class TickMark {
            private float x;
            private float y;
            private String text;
            public String getText() {
                return text;
            }

            public float getX() {
                return x;
            }

            public float getY() {
                return y;
            }

            public void setText(String text) {
                this.text = text;
            }

            public void setX(float x) {
                this.x = x;
            }

            public void setY(float y) {
                this.y = y;
            }
        }

        public RulerMarksView(Context context) {
            super(context);
        }

        private void buildTicks() {
            // A reversed range keeps the previous ticks instead of clearing them.
            if (rangeStart > rangeEnd) {
                return;
            }

            ticks.clear();

            float downMinWidth = DensityUtils.dpToPx(getContext(), 55);
            float upMaxWidth = DensityUtils.dpToPx(getContext(), 75);

            // Picks the time shown by 55 to 75 dp. If 55 dp maps to 1.4 s and 75 dp to 1.9 s, this
            // gives 1.4 s, then 1 s after rounding; if 75 dp is only 0.8 s, the next line raises
            // it to 1 s.
            long timeMaxDuration = Math.min(Math.max(ScreenUtils.unscaleToLong(downMinWidth, getContext()), 1_000_000), ScreenUtils.unscaleToLong(upMaxWidth, getContext()));
            // round the label interval down to whole seconds, at least one second
            timeMaxDuration = (int) ((timeMaxDuration < 1_000_000 ? 1_000_000 : timeMaxDuration) / 1_000_000 * 1_000_000);
            // Pixel width of one label interval.
            float clipWidth = ScreenUtils.scaleToInt(timeMaxDuration, getContext());
            int height = getFormatHeight();

            // Twice the number of whole intervals. For a 5.5 s range with 1 s intervals: 5 * 2 =
            // 10, so i runs 0 to 10, and the last half second gets no marks.
            int totalLength = (int) (Math.abs(rangeEnd - rangeStart) / timeMaxDuration) * 2;
            for (int i = 0; i <= totalLength; i++) {
                TickMark mark = new TickMark();
                // Even i is a whole interval; it is labelled with its time, which is divided by
                // 1000 before formatting and centered on its x by half the text width.
                if (i % 2 == 0) {
                    mark.setText(TimeFormatUtils.formatClock((rangeStart + i * timeMaxDuration/2) / 1000));
                    Rect bounds = measureTextBounds(mark.getText());
                    // Baseline is half the ruler height plus a small offset taken from the
                    // measured text bounds.
                    mark.setY(height * 0.5f + (bounds.height() - bounds.exactCenterY()) / 6f);
                    mark.setX(i * clipWidth/2f  - bounds.width() / 2f);
                    ticks.add(mark);
                } else {
                    // How many 55 dp slots fit in one interval. With a 165 px interval and 55 px
                    // slots, num is 3 and gap is 55 px; a step of 30 gives sliceFrame 10, placing
                    // "10f" at +55 px and a dot at +110 px.
                    int num = (int) (clipWidth / downMinWidth);
                    if (num > 1) {
                        float gap = clipWidth / num;
                        int sliceFrame = frameRate / num;
                        for (int j = 1; j < num; j++) {
                            TickMark subMark = new TickMark();
                            if (j % 2 == 1) {
                                subMark.setText((sliceFrame * j) + "f");
                            } else {
                                subMark.setText("•");
                            }
                            Rect bounds = measureTextBounds(subMark.getText());
                            subMark.setY(height * 0.5f + (bounds.height() - bounds.exactCenterY()) / 6f);
                            // Sub-marks are laid out from the previous even label at i - 1 across
                            // one whole interval, not around the midpoint at i.
                            subMark.setX((i - 1) * clipWidth/2f + j * gap - bounds.width() / 2f);
                            ticks.add(subMark);
                        }
                    } else {
                        mark.setText("•");
                        Rect bounds = measureTextBounds(mark.getText());
                        mark.setY(height * 0.5f + (bounds.height() - bounds.exactCenterY()) / 6f);
                        mark.setX(i * clipWidth/2f  - bounds.width() / 2f);
                        ticks.add(mark);
                    }
                }
            }
        }

        /**
         * Needs textPaint, which setup creates before it calls buildTicks.
         */
        private Rect measureTextBounds(String text) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            return bounds;
        }

        /**
         * The size value is stored in tickSpacing, and the frame step fills frameRate, which only
         * sets the number on frame labels.
         */
        public void setup(Range<Long> range, int size, int frameRate) {
            this.tickSpacing = size;
            this.frameRate = frameRate;
            rangeStart = range.getLower();
            rangeEnd = range.getUpper();
            // Each setup call creates a new paint: grey text, 6 dp in size.
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(getContext().getResources().getColor(R.color.color_a5a5a5));
            textPaint.setTextSize(DensityUtils.dpToPx(getContext(), 6));
            buildTicks();
            // A range of the same width gives no new size, so nothing else redraws the new ticks.
            invalidate();
        }

        /**
         * Each tick is drawn as text at its stored position, with y as the baseline.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (TickMark tickMark : ticks) {
                canvas.drawText(tickMark.getText(), tickMark.getX(), tickMark.getY(), textPaint);
            }
        }
    }
}
