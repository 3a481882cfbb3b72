/*
 * Draws one audio item's waveform as vertical strokes centred on the view's middle, over a
 * background rectangle, and provides static loaders for the sample arrays. setWaveformData stores
 * samples, raw bytes and music together. rebuildPath turns them into a Path and resizes the view
 * so its width follows the music's trim duration. The loaders decode on a background executor and
 * post results to the main thread. File results are also cached as JSON and reused synchronously
 * when the cache exists and holds fewer than a set number of samples.
 */
package com.aldatro.video.ui.edit.videorecorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.frank.ffmpeg.AudioCmd;
import com.aldatro.video.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;

import java.io.File;
import java.util.List;

import display.DensityUtils;
import app.file.FileUtil;
import log.Logger;
import executor.BackgroundExecutor;
import util.MainHandler;
import util.ColorUtils;
import util.HashUtils;

import org.json.JSONException;

public class AudioRecorderItemWaveformView extends View {

    private static final String TAG = AudioRecorderItemWaveformView.class.getSimpleName();

    private Paint fillPaint;
    private Paint strokePaint;
    private Path path;
    private RectF rect;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int bgColor = ColorUtils.parseColor("#1a1a1a");
    private int drawColor = ColorUtils.parseColor("#007090");
    private int emptyColor = ColorUtils.parseColor("#1a1a1a");
    private float minHeight = 0;
    private float amplitudeScale = 0.8f;
    private float barWidth = 8;
    /**
     * Amplitude values, one stroke each. getAllSamples returns this same array.
     */
    private int[] samples;
    private byte[] dataBytes;
    private MediaAssetsComposition.AttachedMusic music;

    public AudioRecorderItemWaveformView(Context context) {
        this(context, null);
    }

    public AudioRecorderItemWaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecorderItemWaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Attributes are read by index from the WaveformView styleable. Each one falls back to the
     * field's initial value when it is absent.
     */
    private void readStyleAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.WaveformView, defStyleAttr, 0);
        bgColor = a.getColor(2, bgColor);
        drawColor = a.getColor(4, drawColor);
        emptyColor = a.getColor(3, emptyColor);
        amplitudeScale = a.getFloat(0, amplitudeScale);
        minHeight = a.getDimension(1, minHeight);
        a.recycle();
    }

    private void initPaints() {
        rect = new RectF();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(bgColor);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(DensityUtils.dpToPx(getContext(), 1.0F));
        strokePaint.setColor(drawColor);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public int getDataBytesCount() {
        return dataBytes == null ? 0 : dataBytes.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        setLayerType(View.LAYER_TYPE_HARDWARE, strokePaint);
        canvas.drawPath(path, strokePaint);
    }

    private void drawBackground(Canvas canvas) {
        rect.set(0, 0, viewWidth, viewHeight);
        canvas.drawRect(rect, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST
                || heightMode == MeasureSpec.UNSPECIFIED
                || heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize + getPaddingTop() + getPaddingBottom();
        }
        viewWidth = widthSize + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(viewWidth, minHeight > 0 ? (int) minHeight : viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        rebuildPath();
    }

    /**
     * Does nothing until both samples and bytes are set. It needs non-null layout params, so the
     * view must already be added to a parent. The width comes from the trim duration, and with no
     * samples or no size only the background switches to emptyColor. The closing invalidate is
     * what shows colour changes made by setDrawColor.
     */
    public void rebuildPath() {
        if (dataBytes == null || samples == null) {
            return;
        }
        path = new Path();
        if (samples == null) {
            fillPaint.setColor(emptyColor);
            invalidate();
            return;
        }
        // The view width follows the duration of the trimmed music
        int layoutWidth = ScreenUtils.scaleToInt(music.musicTrimRange.getDurationL(), getContext());
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = layoutWidth;
        setLayoutParams(lp);
        viewWidth = layoutWidth;
        viewHeight = (int) Math.max(minHeight, getMeasuredHeight());
        if (samples.length <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            fillPaint.setColor(emptyColor);
            invalidate();
            return;
        }
        // Samples are spread so the first sits at x 0 and the last at the right edge. For example,
        // 101 samples over 500 px give xStep 5, so sample i sits at x = 5i.
        float xStep = layoutWidth / (float) Math.max(1, samples.length - 1);
        int i;
        // The floor of 20 keeps quiet audio from being stretched to full height. Example:
        // viewHeight 100, amplitudeScale 0.8 and a loudest sample of 40 give scale 2, so that
        // sample draws an 80 px stroke from 10 to 90.
        int maxValue = 20;
        fillPaint.setColor(bgColor);
        for (i = 0; i < samples.length; i++) {
            maxValue = Math.max(maxValue, samples[i]);
        }
        float scale = viewHeight * amplitudeScale / Math.max(1, maxValue);
        // Each sample draws up and down by half its offset and then returns to the centre, so the
        // strokes are joined along the centre line.
        path.moveTo(0, viewHeight / 2f);
        for (i = 0; i < samples.length; i++) {
            float x = i * xStep;
            if (x < -xStep * 2 || x > viewWidth + xStep * 2) {
                continue;
            }
            float offset = samples[i] * scale;
            path.lineTo(x, viewHeight / 2f);
            path.lineTo(x, viewHeight / 2f - offset / 2);
            path.lineTo(x, viewHeight / 2f + offset / 2);
            path.lineTo(x, viewHeight / 2f);
        }
        invalidate();
    }

    public void reset() {
    }

    public void setBgColor(int color) {
        bgColor = color;
        fillPaint.setColor(bgColor);
        postInvalidate();
    }

    /**
     * Only changes the paint; nothing is redrawn until rebuildPath or another invalidate runs.
     */
    public void setDrawColor(int color) {
        drawColor = color;
        strokePaint.setColor(drawColor);
    }

    /**
     * music is stored before rebuildPath because rebuildPath reads its trim range for the width.
     */
    public synchronized void setWaveformData(MediaAssetsComposition.AttachedMusic expectAppend, int[] waveformData, byte[] realStream) {
        this.samples = waveformData;
        this.dataBytes = realStream;
        this.music = expectAppend;
        rebuildPath();
    }

    public interface SamplesCallback {
        void onSamples(int[] samples);
    }

    public interface SamplesBytesCallback {
        void onSamples(byte[] realStream, int[] samples);
    }

    /**
     * Returns without calling back when context is null. A readable cache with fewer than 80000
     * samples is delivered synchronously on the caller's thread. Otherwise, including a larger
     * cached result, the file is processed in the background, the cache is rewritten, and the
     * callback runs on the main thread.
     */
    public static void loadSamplesFromFile(JFTBaseActivity context, String path, SamplesCallback callback) {
        if (context == null) {
            return;
        }
        AudioCmd.Result result = readCachedResult(path);
        if (result != null) {
            int[] samples = toSampleArray(result);
            if (samples.length < 80000) {
                callback.onSamples(samples);
                return;
            }
        }
        BackgroundExecutor.getInstance().execute(() -> {
            AudioCmd.Result res = AudioCmd.processAudioSamples(context, path);
            int[] samples = toSampleArray(res);
            writeCache(path, res);
            MainHandler.getInstance().postOnMain(() -> notifySamples(callback, samples));
        });
    }

    /**
     * Follows the same background-then-main flow without any cache, and returns the original bytes
     * alongside the samples.
     */
    public static void loadSamplesFromBytes(JFTBaseActivity context, byte[] realStream, SamplesBytesCallback callback) {
        if (context == null) {
            return;
        }
        BackgroundExecutor.getInstance().execute(() -> {
            AudioCmd.Result result = AudioCmd.processAudioSamples(context, realStream);
            int[] samples = toSampleArray(result);
            MainHandler.getInstance().postOnMain(() -> notifySamplesBytes(callback, realStream, samples));
        });
    }

    /**
     * Returns null when the cache file is missing or cannot be read or parsed; parse and read
     * errors are logged.
     */
    static AudioCmd.Result readCachedResult(String waveformPath) {
        String cachePath = getCachePath(waveformPath);
        boolean cacheExist = new File(cachePath).exists();
        if (cacheExist) {
            try {
                return fromJson(FileUtil.readTextFile(cachePath));
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                return null;
            }
        }
        return null;
    }

    // Samples are cached as JSON under a name derived from the hashed file key
    static String getCachePath(String waveformPath) {
        String fileKey = FileUtil.getFileKey(waveformPath);
        return FileUtil.getSamplesCacheDir() + HashUtils.hash(fileKey) + ".json";
    }

    static String toJson(AudioCmd.Result result) throws JSONException {
        return new com.google.gson.Gson().toJson(result);
    }

    static AudioCmd.Result fromJson(String json) throws JSONException {
        return new com.google.gson.Gson().fromJson(json, AudioCmd.Result.class);
    }

    /**
     * Failures are logged and swallowed, so the next load simply decodes again.
     */
    static void writeCache(String waveformPath, AudioCmd.Result result) {
        try {
            String json = toJson(result);
            String cachePath = getCachePath(waveformPath);
            FileUtil.writeStringToFile(cachePath, json);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    static int[] toSampleArray(AudioCmd.Result audioResult) {
        List<Integer> srcList = audioResult.samples;
        int[] array = new int[srcList.size()];
        for (int i = 0; i < srcList.size(); i++) {
            array[i] = srcList.get(i);
        }
        return array;
    }

    private static void notifySamplesBytes(SamplesBytesCallback callback, byte[] realStream, int[] samples) {
        callback.onSamples(realStream, samples);
    }

    private static void notifySamples(SamplesCallback callback, int[] samples) {
        callback.onSamples(samples);
    }

    public int[] getAllSamples() {
        return samples;
    }
}
