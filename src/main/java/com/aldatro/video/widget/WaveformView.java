/*
 * Draws an audio waveform as a filled path over a background rectangle, and offers static helpers
 * that compute audio samples and cache them. The loaders look for a JSON file named from a hash of
 * the URL's file key. On a miss they run AudioCmd.processAudioSamples(), write the result to that
 * file and pass the samples on; loadSamplesAsync() and preloadSamples() do this on
 * BackgroundExecutor. setMusic() stores the music, its resolved duration and the samples.
 * updatePath() rebuilds the path from these whenever they or the view size change.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.frank.ffmpeg.AudioCmd;
import com.google.gson.Gson;
import com.aldatro.video.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;

import app.editor2.ViewUtils;
import log.Logger;
import app.file.FileUtil;
import executor.BackgroundExecutor;
import util.MainHandler;
import util.ColorUtils;
import util.HashUtils;

import java.io.File;
import java.util.List;

import org.json.JSONException;

public class WaveformView extends View {
    private final static String TAG = WaveformView.class.getSimpleName();
    private int width = 0, height = 0;
    private int bgColor = ColorUtils.parseColor("#343434"), waveColor = ColorUtils.parseColor("#007090"), emptyColor = ColorUtils.parseColor("#007090");
    private float heightRatio = 0.8f;
    private Paint backgroundPaint, wavePaint;
    private RectF rect;
    private Path wavePath;
    private int[] samples;
    /**
     * The music length, in the file info's duration unit; it is divided into the trim start to
     * place that start at x = 0.
     */
    private long duration = 0;
    private MediaAssetsComposition.AttachedMusic attachedMusic;

    public WaveformView(Context context) {
        this(context, null);
    }

    public boolean hasMusic() {
        return attachedMusic != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        canvas.drawPath(wavePath, wavePaint);
    }

    private void drawBackground(Canvas canvas) {
        rect.set(0, 0, width, height);
        canvas.drawRect(rect, backgroundPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // These three checks cover every MeasureSpec mode, so height is always the given size plus
        // vertical padding; for example, size 100 with 8 px top and bottom gives 116. Width is
        // built the same way.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.EXACTLY) {
            height = heightSize + getPaddingTop() + getPaddingBottom();
        }

        width = widthSize + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, height);
    }

    /**
     * Rebuilds the path, because sample spacing and vertical scale both depend on the size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;


        updatePath();
    }

    public interface SamplesCallback {
        void onSamplesLoaded(int[] samples);
    }

    public interface SyncSamplesCallback {
        void onSamplesLoaded(int[] samples);
    }

    static int[] toSamples(AudioCmd.Result result) {
        List<Integer> srcSamples = result.samples;
        int[] samples = new int[srcSamples.size()];
        for (int i = 0; i < srcSamples.size(); i++) {
            samples[i] = srcSamples.get(i);
        }
        return samples;
    }

    private static void notifyListener(SamplesCallback callback, int[] samples) {
        callback.onSamplesLoaded(samples);
    }

    /**
     * Runs on the background thread and writes the cache before posting the callback to the main
     * thread.
     */
    private static void processAndNotify(JFTBaseActivity activity, String url, SamplesCallback callback) {
        AudioCmd.Result result = AudioCmd.processAudioSamples(activity, url);
        int[] samples = toSamples(result);
        writeCache(url, result);
        MainHandler.getInstance().postOnMain(() -> notifyListener(callback, samples));
    }

    private static void processAndCache(JFTBaseActivity activity, String url) {
        AudioCmd.Result result = AudioCmd.processAudioSamples(activity, url);
        writeCache(url, result);
    }

    /**
     * A cache hit calls back at once on the calling thread. A miss computes on BackgroundExecutor
     * and calls back later on the main thread. A null activity or assetsComposition returns with
     * no callback.
     */
    public static void loadSamplesAsync(JFTBaseActivity activity, TemplateMediaAssetsComposition assetsComposition, MediaAssetsComposition.AttachedMusic music, SamplesCallback callback) {
        if (activity == null) return;
        if (assetsComposition == null) return;

        String url = assetsComposition.getUrl(music);
        AudioCmd.Result result = readCache(url);
        if (result != null) {
            callback.onSamplesLoaded(toSamples(result));
            return;
        }

        BackgroundExecutor.getInstance().execute(() -> processAndNotify(activity, url, callback));
    }

    /**
     * Everything, including audio processing on a cache miss, runs on the calling thread, and the
     * callback fires before this returns.
     */
    public static void loadSamplesSync(JFTBaseActivity activity, String url, SyncSamplesCallback callback) {
        if (activity == null) return;

        AudioCmd.Result result = readCache(url);
        if (result != null) {
            callback.onSamplesLoaded(toSamples(result));
            return;
        }

        AudioCmd.Result processed = AudioCmd.processAudioSamples(activity, url);
        List<Integer> srcSamples = processed.samples;
        int[] samples = new int [srcSamples.size()];
        for (int i = 0; i < srcSamples.size(); i++){
            samples[i] = srcSamples.get(i);
        }
        writeCache(url, processed);
        callback.onSamplesLoaded(samples);
    }

    /**
     * Only warms the cache: nothing happens when a cache file already exists; otherwise processing
     * runs in the background with no callback.
     */
    public static void preloadSamples(JFTBaseActivity activity, String url) {
        if (activity == null) return;

        AudioCmd.Result result = readCache(url);
        if (result != null) {
            return;
        }

        BackgroundExecutor.getInstance().execute(() -> processAndCache(activity, url));
    }

    /**
     * URLs with the same file key share one cache file inside the samples cache directory.
     */
    static String getCachePath(String url) {
        String fileKey = FileUtil.getFileKey(url);
        return FileUtil.getSamplesCacheDir() + HashUtils.hash(fileKey) + ".json";
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed. Errors are logged rather
     * than thrown, so callers go on to process the audio again.
     */
    static AudioCmd.Result readCache(String url) {
        String cachePath = getCachePath(url);
        File f = new File(cachePath);
        if (!f.exists()) {
            return null;
        }
        try {
            String json = FileUtil.readTextFile(cachePath);
            return fromJson(json);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return null;
    }
    
    private void updatePath() {
        wavePath = new Path();
        // Without music, samples, a positive size or at least one sample, the path stays empty and
        // the background takes emptyColor.
        if (attachedMusic == null || samples == null) {
            backgroundPaint.setColor(emptyColor);
            invalidate();
            return;
        }

        // viewLen is the pixel length of the whole music duration, and the samples are spread
        // evenly over it.
        int viewLen = ScreenUtils.scaleToInt(duration, getContext());

        width = getWidth();
        height = getHeight();
        if (samples.length <= 0 || width <= 0 || height <= 0) {
			backgroundPaint.setColor(emptyColor);
			invalidate();
			return;
		}

        // Spacing between samples: viewLen 1000 with 101 samples gives 1000 / 100 = 10 px. With a
        // single sample, max(1, …) keeps the divisor at 1.
        float length = (1.0f * viewLen) / Math.max(1, samples.length - 1);

        backgroundPaint.setColor(bgColor);

        int maxV = 0;
        for (int value : samples) {
            maxV = Math.max(maxV, value);
        }
        // Scales the largest sample to heightRatio of the height: height 100, ratio 0.8 and max
        // 200 give 0.4, so a sample of 200 peaks at y = 100 − 80 = 20. When every sample is zero,
        // max(1, …) keeps the divisor at 1.
        float ratio = (height * heightRatio / (float) Math.max(1, maxV));
        
        // Shifts the waveform left by the trimmed start. A start at a quarter of the duration with
        // viewLen 1000 gives initX 250, so sample 25 (x = 250 − 250) lands at x = 0.
        float initX = 0;
		if (duration > 0) {
            initX = attachedMusic.musicTrimRange.getStartTimeL() * 1.0f / (duration * 1.0f) * viewLen;
		}
        
        // The path starts at the bottom-left corner and ends at the bottom-right before closing,
        // so filling it paints the area under the waveform.
        wavePath.moveTo(0, height);
        for (int i = 0; i < samples.length; i++) {
            float sampleHeight = samples[i] * ratio;
            float x = i * length - initX;
            // Points more than two spacings outside 0..width are skipped, while points just
            // off-screen still join the visible edges.
            if (x < -2 * length) continue;
            if (x > width + 2 * length) continue;
            float startY = height - sampleHeight;

            wavePath.lineTo(x, startY);
        }
        wavePath.lineTo(width, height);
        wavePath.close();
        invalidate();
    }
    
    /**
     * Failures are logged, not thrown, so a failed write only means the next load processes the
     * audio again.
     */
    static void writeCache(String url, AudioCmd.Result result) {
        try {
            String json = toJson(result);
            FileUtil.writeStringToFile(getCachePath(url), json);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * The indices are positions in the R.styleable.WaveformView array and must match its attribute
     * order; attributes that are not set keep the field defaults.
     */
    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.WaveformView,
                defStyleAttr, 0);
        bgColor = a.getColor(2, bgColor);
        waveColor = a.getColor(4, waveColor);
        emptyColor = a.getColor(3, emptyColor);
        heightRatio = a.getFloat(0, heightRatio);
        a.recycle();
    }

    static String toJson(AudioCmd.Result result) throws JSONException {
		Gson parser = new Gson();
		return parser.toJson(result);
	}

    static AudioCmd.Result fromJson(String json) throws JSONException {
		Gson parser = new Gson();
		return parser.fromJson(json, AudioCmd.Result.class);
	}

	/**
	 * Runs after readAttributes() in the constructor, so the paints pick up the attribute colors.
	 */
	private void initPaints() {
        rect = new RectF();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(bgColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStrokeWidth(0);
        wavePaint.setColor(waveColor);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);

        wavePath = new Path();
    }

    /**
     * postInvalidate() can also be called from a non-UI thread. The next updatePath() switches the
     * background back to emptyColor when nothing can be drawn.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
        backgroundPaint.setColor(bgColor);
        postInvalidate();
    }

    public void setMusic(MediaAssetsComposition.AttachedMusic music, int[] samples) {
        this.attachedMusic = music;
        // Duration is resolved again for every music that is set.
        // The fallback multiplies by 1,000,000 to match the file-info duration's unit.
        if (music != null) {
            NvsAVFileInfo trackVideoFile = ViewUtils.getAVFileInfo(music.music.getUrl());
            if (trackVideoFile != null) {
                duration = trackVideoFile.getDuration();
            } else {
                duration = music.getMusic().getDuration() * 1000000L;
            }
        }
        // A null music leaves duration unchanged, and updatePath() then draws nothing.
        this.samples = samples;
        updatePath();
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
        initPaints();
    }
}
