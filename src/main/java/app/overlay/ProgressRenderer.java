/*
 * Paints a progress overlay for a ProgressLayer into a new bitmap of the requested size: a track
 * with its filled part, markers between ranges, a text label per range, and a pendant image at the
 * current position. render stores currentTime in a field, and every draw method passes it to the
 * ranges' start and end time getters, so it must be set before they run. Progress is elapsed time
 * over the last range's end time, laid out from the left margin to the width minus the right
 * margin, with the bar's bottom edge at height minus the bottom margin. Layers draw in that order,
 * each later one painting over the earlier ones.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Size;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.ProgressStyleBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.io.File;
import java.util.List;

import log.Logger;
import media.MediaFileUtils;
import display.DensityUtils;

public class ProgressRenderer {

    private static final String TAG = "";

    /**
     * Single shared instance, volatile so that the double-checked locking in getInstance publishes
     * a fully built object.
     */
    private static volatile ProgressRenderer instance;

    private ProgressRenderer() {
    }

    /**
     * Time handed to the ranges when they compute start and end times; -1 until render first runs,
     * and shared by every caller of the single instance.
     */
    private long currentTime = -1;

    /**
     * Draws the pendant image centred horizontally on the current progress position, or nothing
     * when the style has no pendant data, hasPendant is false, or the image cannot be decoded.
     */
    private void drawPendant(Canvas canvas, ProgressLayer progressLayer, long elapsedTime) {
        List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
        if (ranges.isEmpty()) return;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The last range's end time serves as the total duration, so the ranges are taken to be in
        // time order.
        long totalDuration = ranges.get(ranges.size() - 1).getEndTime(currentTime);

        ProgressStyleBean progressStyleBean = progressLayer.getStyleBean();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float progressBarHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.height);
        float progressMarginBottom = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginBottom);
        float progressMarginLeft = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginLeft);
        float progressMarginRight = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginRight);

        // Despite the name, this is the y of the bar's bottom edge; the bar occupies the strip
        // from progressTop minus the bar height down to progressTop.
        int progressTop = (int) (height - progressMarginBottom);

        int progressWidth = (int) (width - (progressMarginLeft + progressMarginRight));

        ProgressStyleBean.PendantData pendantData = progressStyleBean.layout.pendant;

        if (pendantData == null) {
            return;
        }

        if (!pendantData.hasPendant) {
            return;
        }

        // Fraction of the bar covered so far, e.g. 2500 ms elapsed of 10000 ms gives 0.25.
        float progressRatio = elapsedTime / (float) totalDuration;

        String pendantPath = getPendantPath(progressStyleBean);


        // getPendantPath returns an empty path when the file is missing, and decodeFile then
        // yields null, so both a missing and an undecodable image end here.
        Bitmap pendantBitmap = BitmapFactory.decodeFile(pendantPath);
        if (pendantBitmap == null) {
            return;
        }
        int pendantWidth = DensityUtils.dpToPx(pendantData.width);
        int pendantHeight = DensityUtils.dpToPx(pendantData.height);

        // With ratio 0.25 and a bar 960 px wide, the pendant centre lies 240 px into the bar;
        // after adding a 20 px left margin and a 40 px pendant width, the image spans x 240 to
        // 280.
        float progressOffsetX = progressRatio * progressWidth;

        // A middle pendant is centred on the bar's vertical midpoint; otherwise its bottom edge
        // sits pendant marginBottom above the bar's bottom edge.
        if (pendantData.panelIsMiddle) {
            canvas.drawBitmap(pendantBitmap,
                    new Rect(0, 0, pendantBitmap.getWidth(), pendantBitmap.getHeight()),
                    new RectF(progressOffsetX - pendantWidth / 2f + progressMarginLeft,
                            (progressTop - (progressBarHeight / 2f)) - (pendantHeight / 2f),
                            progressOffsetX + pendantWidth / 2f + progressMarginLeft,
                            (progressTop - (progressBarHeight / 2f)) + pendantHeight / 2f), paint);
        } else {
            int pendantMarginBottom = DensityUtils.dpToPx(pendantData.marginBottom);
            canvas.drawBitmap(pendantBitmap,
                    new Rect(0, 0, pendantBitmap.getWidth(), pendantBitmap.getHeight()),
                    new RectF(progressOffsetX - pendantWidth / 2f + progressMarginLeft,
                            progressTop - pendantHeight - pendantMarginBottom,
                            progressOffsetX + pendantWidth / 2f + progressMarginLeft,
                            progressTop - pendantMarginBottom), paint);
        }

    }

    /**
     * Draws the track and its filled part in the style's selected colour pair: first is the fill,
     * second is the track. It draws either one continuous bar or one rounded segment per range,
     * each with an optional border.
     */
    private void drawProgressBar(Canvas canvas, ProgressLayer progressLayer, long elapsedTime) {
        List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
        if (ranges.isEmpty()) return;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        long totalDuration = ranges.get(ranges.size() - 1).getEndTime(currentTime);

        ProgressStyleBean progressStyleBean = progressLayer.getStyleBean();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // colorIndex is stored as a number and cast to int to choose the colour pair; an index
        // outside colorList throws, and render catches it and skips this layer.
        ProgressStyleBean.ProgressColor progressColor = progressStyleBean.colorList.get((int) progressStyleBean.colorIndex);
        float progressRadius = DensityUtils.dpToPx(progressStyleBean.layout.transform.topLeftRadius);
        float progressBarHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.height);
        float progressMarginBottom = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginBottom);
        float progressMarginLeft = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginLeft);
        float progressMarginRight = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginRight);

        int progressTop = (int) (height - progressMarginBottom);

        // When the style has separators, a single continuous track is drawn and drawSeparators
        // later marks the range boundaries on it.
        if (progressStyleBean.layout.separator.hasSeparator) {
            // 一体化
            paint.setColor(Color.parseColor(progressColor.second));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(progressMarginLeft,
                    progressTop - progressBarHeight,
                    width - progressMarginLeft,
                    progressTop,
                    progressRadius, progressRadius, paint);

            paint.setColor(Color.parseColor(progressColor.first));
            paint.setStyle(Paint.Style.FILL);
            // The fill shares the bar's bottom edge, and its height is the bar height less
            // frontMarginTop. Its right end grows with elapsed over total, e.g. with width 1000,
            // margins 20 and half the time elapsed it ends at x 20 + 960 * 0.5 = 500.
            canvas.drawRoundRect(progressMarginLeft,
                    progressTop - DensityUtils.dpToPx(progressStyleBean.layout.transform.height - progressStyleBean.layout.transform.frontMarginTop),
                    progressMarginLeft + ((width - progressMarginRight - progressMarginLeft) * (elapsedTime / (float) totalDuration)),
                    progressTop,
                    progressRadius, progressRadius, paint);


            // The border is inset by half the stroke width, so that the stroke, which is centred
            // on the path, keeps inside the left, right and bottom edges.
            if (progressStyleBean.layout.transform.border > 0) {
                float strokeWidth = DensityUtils.dpToPx(progressStyleBean.layout.transform.border);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.parseColor(progressStyleBean.layout.transform.borderColor));
                canvas.drawRoundRect(progressMarginLeft + (strokeWidth / 2),
                        progressTop - progressBarHeight,
                        width - progressMarginLeft - (strokeWidth / 2),
                        progressTop - (strokeWidth / 2),
                        progressRadius, progressRadius, paint);
            }

        } else {
            // 非一体化显示
            for (ProgressLayer.ProgressRange range : ranges) {
                // Each range is drawn as its own segment, placed by its own start and end times on
                // the shared time scale.
                long startTime = range.getStartTime(currentTime);
                long endTime = range.getEndTime(currentTime);

                // Positions are kept as fractions of the canvas width. With width 1000 and both
                // margins 20, offsetStart is 0.02 and barScale is 0.96, so a range from 0 to 5000
                // of 10000 spans ratios 0.02 to 0.5, which is x 20 to 500.
                float offsetStart = progressMarginLeft / width;
                float barScale = (width - progressMarginLeft - progressMarginRight) / width;
                float leftRatio = offsetStart + barScale * (startTime / (float) totalDuration);
                float rightRatio = offsetStart + barScale * (endTime / (float) totalDuration);
                float progressRatio = offsetStart + barScale * (elapsedTime / (float) totalDuration);

                paint.setColor(Color.parseColor(progressColor.second));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(width * leftRatio,
                        progressTop - progressBarHeight,
                        width * rightRatio,
                        progressTop,
                        progressRadius, progressRadius, paint);

                // Only segments that start before the current position get any fill: earlier ones
                // are filled fully and the current one up to the position, while later ones show
                // only the track.
                if (progressRatio > leftRatio) {
                    paint.setColor(Color.parseColor(progressColor.first));
                    paint.setStyle(Paint.Style.FILL);
                    float progressBarInnerHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.height - progressStyleBean.layout.transform.frontMarginTop);
                    if (progressRatio > rightRatio) {
                        canvas.drawRoundRect(width * leftRatio,
                                progressTop - progressBarInnerHeight,
                                width * rightRatio,
                                progressTop,
                                progressRadius, progressRadius, paint);
                    } else {
                        canvas.drawRoundRect(width * leftRatio,
                                progressTop - progressBarInnerHeight,
                                width * progressRatio,
                                progressTop,
                                progressRadius, progressRadius, paint);
                    }
                }

                // Each segment gets its own border, inset by half the stroke width like the
                // continuous bar's border.
                if (progressStyleBean.layout.transform.border > 0) {
                    float strokeWidth = DensityUtils.dpToPx(progressStyleBean.layout.transform.border);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.parseColor(progressStyleBean.layout.transform.borderColor));
                    canvas.drawRoundRect(width * leftRatio + (strokeWidth / 2),
                            progressTop - progressBarHeight,
                            width * rightRatio - (strokeWidth / 2),
                            progressTop - (strokeWidth / 2),
                            progressRadius, progressRadius, paint);
                }

            }
        }

    }

    /**
     * Lazy creation with double-checked locking: the outer check skips the lock once the instance
     * exists, and the inner check stops two threads that race past the first one from both
     * creating an instance.
     */
    public static ProgressRenderer getInstance() {
        if (instance == null) {
            synchronized (ProgressRenderer.class) {
                if (instance == null) {
                    instance = new ProgressRenderer();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the pendant file name from the style number and looks for it under jy_progress in the
     * app's external files directory; returns an empty string when the file does not exist.
     */
    private String getPendantPath(ProgressStyleBean progressStyleBean) {
        String pendantPath;
        if (progressStyleBean.pendantIndex < 0) {
            // A negative pendantIndex means no numbered pendant, so the name uses the selected
            // colour pair's first value instead.
            pendantPath = (int) progressStyleBean.style + "_" + progressStyleBean.colorList.get((int) progressStyleBean.colorIndex).first + ".png";
        } else {
            // The index becomes one-based and is padded to two digits, e.g. pendantIndex 2 gives
            // "03" and pendantIndex 11 gives "12".
            int index = (int) (progressStyleBean.pendantIndex + 1);
            pendantPath = (int) progressStyleBean.style + "_pedant_" + (index < 10 ? "0" + index : String.valueOf(index)) + ".png";
        }
        String path = MediaFileUtils.getExternalFilesPath(JFTBaseApplication.instance) + "/jy_progress/" + pendantPath;

        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        return "";
    }

    /**
     * Same lookup as getPendantPath for the style's single separator image, returning an empty
     * string when the file does not exist.
     */
    private String getSeparatorPath(ProgressStyleBean progressStyleBean) {
        String separatorPath = (int) progressStyleBean.style + "_separator.png";
        String path = MediaFileUtils.getExternalFilesPath(JFTBaseApplication.instance) + "/jy_progress/" + separatorPath;

        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        return "";
    }


    /**
     * Draws one marker at the end of each range except the last, either as a decoded image or as a
     * plain coloured rectangle. Nothing is drawn when the style has no separators.
     */
    private void drawSeparators(Canvas canvas, ProgressLayer progressLayer) {
        List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
        if (ranges.isEmpty()) return;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        long totalDuration = ranges.get(ranges.size() - 1).getEndTime(currentTime);

        ProgressStyleBean progressStyleBean = progressLayer.getStyleBean();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float progressBarHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.height);
        float progressMarginBottom = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginBottom);
        float progressMarginLeft = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginLeft);
        float progressMarginRight = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginRight);

        int progressTop = (int) (height - progressMarginBottom);

        int progressWidth = (int) (width - (progressMarginLeft + progressMarginRight));
        // Breaking at the last range keeps a marker off the bar's right end, since that range ends
        // at the total duration.
        for (ProgressLayer.ProgressRange range : ranges) {
            if (ranges.indexOf(range) == ranges.size() - 1) {
                break;
            }
            // A range ending at 2500 of 10000 ms, with a 960 px bar and a 20 px left margin, puts
            // its marker centre at x 20 + 240 = 260.
            float progressRatio = range.getEndTime(currentTime) / (float) totalDuration;
            ProgressStyleBean.SeparatorData separatorData = progressStyleBean.layout.separator;

            if (separatorData.hasSeparator) {
                int separatorWidth = DensityUtils.dpToPx(separatorData.width);
                int separatorHeight = DensityUtils.dpToPx(separatorData.height);
                int separatorOffsetY = DensityUtils.dpToPx(separatorData.centerYOffset);
                // An image marker is centred on the bar's vertical midpoint and then shifted by
                // centerYOffset; a missing or undecodable image skips only that marker.
                if (separatorData.isPicture) {
                    String separatorPath = getSeparatorPath(progressStyleBean);
                    if (TextUtils.isEmpty(separatorPath)) continue;
                    Bitmap separatorBitmap = BitmapFactory.decodeFile(separatorPath);
                    if (separatorBitmap == null) continue;

                    float progressOffsetX = progressMarginLeft + progressWidth * progressRatio;

                    canvas.drawBitmap(separatorBitmap,
                            new Rect(0, 0, separatorBitmap.getWidth(), separatorBitmap.getHeight()),
                            new RectF(progressOffsetX - (separatorWidth / 2f),
                                    (progressTop - (progressBarHeight / 2f)) - (separatorHeight / 2f) + separatorOffsetY,
                                    progressOffsetX + (separatorWidth / 2f),
                                    (progressTop - (progressBarHeight / 2f)) + (separatorHeight / 2f) + separatorOffsetY), paint);
                } else {
                    // A plain marker is a rectangle of the separator's colour and size, rising
                    // from the bar's bottom edge.
                    paint.setColor(Color.parseColor(separatorData.color));
                    float progressOffsetX = progressMarginLeft + progressWidth * progressRatio;

                    canvas.drawRect(progressOffsetX - (separatorWidth / 2f),
                            (progressTop - separatorHeight),
                            progressOffsetX + (separatorWidth / 2f),
                            progressTop, paint);
                }
            }
        }
    }

    /**
     * Returns the text's advance width as x, and a line height of bottom minus top plus leading as
     * y; the height depends only on the paint's font, not on the text.
     */
    private PointF measureTextSize(String text, TextPaint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float Height = fm.bottom - fm.top;
        Height += fm.leading;
        return new PointF(paint.measureText(text), Height);
    }

    /**
     * Writes each range's text, centred over that range's share of the bar, and skips ranges that
     * have no entity or no text. Each label is drawn as a black outline with its own colour on
     * top.
     */
    private void drawTexts(Canvas canvas, ProgressLayer progressLayer) {
        List<ProgressLayer.ProgressRange> ranges = progressLayer.getProgressRanges();
        if (ranges.isEmpty()) return;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        long totalDuration = ranges.get(ranges.size() - 1).getEndTime(currentTime);

        ProgressStyleBean progressStyleBean = progressLayer.getStyleBean();

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        float progressBarHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.height);
        float progressMarginBottom = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginBottom);
        float progressMarginLeft = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginLeft);
        float progressMarginRight = DensityUtils.dpToPx(progressStyleBean.layout.transform.marginRight);


        float textMarginBottom = DensityUtils.dpToPx(progressStyleBean.layout.text.marginBottom);

        int progressWidth = (int) (width - (progressMarginLeft + progressMarginRight));

        float progressBarInnerHeight = DensityUtils.dpToPx(progressStyleBean.layout.transform.frontHeight);


        for (ProgressLayer.ProgressRange range : ranges) {
            VideoTextEntity entity = range.getEntity();

            if (entity == null) continue;
            if (TextUtils.isEmpty(entity.getText())) continue;

            paint.setColor(Color.parseColor(entity.getColor()));

            // The font size scales with the bar width, e.g. a 960 px bar and 0.05 give 48 before
            // conversion from sp to pixels.
            paint.setTextSize(DensityUtils.spToPx(JFTBaseApplication.instance, progressWidth * entity.getFontSizeInPercent()));

            // The outline paint fills and strokes at 4 px with the same size, so when it is drawn
            // first it leaves a black edge around the coloured text.
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(4);
            strokePaint.setTextSize(DensityUtils.spToPx(JFTBaseApplication.instance, progressWidth * entity.getFontSizeInPercent()));

            strokePaint.setColor(Color.BLACK);

            long startTime = range.getStartTime(currentTime);
            long endTime = range.getEndTime(currentTime);

            // The label's span starts at the range's start fraction and is as wide as the range's
            // share of the bar, e.g. 2500 ms of 10000 ms on a 960 px bar gives 240 px.
            float progressRatio = startTime / (float) totalDuration;

            PointF textSize = measureTextSize("", paint);

            float itemWidth = progressWidth * ((endTime - startTime) / (float) totalDuration);

            // 超出可显示长度时截断并追加 ".."
            int maxLength = (int) (itemWidth / textSize.x) - 1;
            String text;
            // Over the limit, the text keeps maxLength minus 2 characters plus the marker, e.g. a
            // limit of 8 turns 12 characters into 6 plus "..". When that leaves nothing, the first
            // two characters (or fewer) are kept with no marker.
            if (entity.getText().length() > maxLength) {
                maxLength -= 2;
                if (maxLength > 0) {
                    text = entity.getText().substring(0, maxLength) + "..";
                } else {
                    text = entity.getText().substring(0, Math.min(2, entity.getText().length()));
                }
            } else {
                text = entity.getText();
            }

            // The text is measured again after truncation so that the centring uses the width
            // actually drawn.
            textSize = measureTextSize(text, paint);

            // Centres the text within its span, e.g. a 480 px span and 100 px of text give a 190
            // px offset from the span's start.
            float offsetX = (itemWidth / 2) - (textSize.x / 2);
            float textX = progressMarginLeft + progressRatio * progressWidth + offsetX;

            float textY;

            // When the text's bottom margin is smaller than the bar height, the baseline is set
            // relative to the bar's bottom edge; otherwise it is raised by one more bar height.
            if ((textMarginBottom < progressBarHeight)) {
                textY = height - progressMarginBottom - (textSize.y / 2) - progressBarInnerHeight;
            } else {
                textY = height - progressMarginBottom - progressBarHeight - (textSize.y / 2) - progressBarInnerHeight;
            }

            // The outline goes first, so the coloured fill drawn next lands on top of it.
            canvas.drawText(text, textX, textY, strokePaint);
            canvas.drawText(text, textX, textY, paint);
        }

    }

    /**
     * Paints every layer for one frame into a new bitmap sized from params, with elapsedTime
     * setting the fill and the pendant position. Each draw runs in its own try block, so a failure
     * such as a malformed colour string or a bad index only logs the message and leaves out that
     * layer.
     */
    public Bitmap render(ProgressLayer progressLayer, Size params, long elapsedTime, long currentTime) {
        // Must be stored before the draw methods run, since they all read the range times through
        // this field.
        this.currentTime = currentTime;
        Bitmap result = Bitmap.createBitmap(params.getWidth(), params.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        try {
            drawProgressBar(canvas, progressLayer, elapsedTime);
        } catch (Exception e) {
            Logger.print(TAG, e.getMessage());
        }
        try {
            drawSeparators(canvas, progressLayer);
        } catch (Exception e) {
            Logger.print(TAG, e.getMessage());
        }
        try {
            drawTexts(canvas, progressLayer);
        } catch (Exception e) {
            Logger.print(TAG, e.getMessage());
        }
        try {
            drawPendant(canvas, progressLayer, elapsedTime);
        } catch (Exception e) {
            Logger.print(TAG, e.getMessage());
        }
        return result;
    }
}
