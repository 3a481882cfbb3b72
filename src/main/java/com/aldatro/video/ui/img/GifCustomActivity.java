/*
 * Screen that previews a single video and converts it to a GIF with a chosen frame rate, scale and
 * optional crop. Start-up loads the video as a media asset and builds a one-asset composition on a
 * background executor. The editor is prepared back on the main thread, and a player controller is
 * created once the preview container has a real layout size. The crop button grabs the current
 * frame for a crop screen, whose normalized result becomes a pixel crop rectangle. The convert
 * button then runs FFmpeg in the background with the crop, scale and fps settings, and
 * ConvertListener takes over from there.
 */
package com.aldatro.video.ui.img;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.editor.TemplateEditor;
import app.editor.TemplatePlaybackController;
import app.editor.TemplateTimelineRenderer;
import app.editor2.CropUtils;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import app.template.TemplateJsonComposition;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.frank.ffmpeg.FFmpegCmd;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import log.Logger;

import media.MediaFileUtils;

import dialog.ProgressDialog;

import util.FileSizeUtils;
import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.StatusBarUtils;

import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as a router destination, and receives playback callbacks from its own
 * GifPlayerController to toggle the play icon.
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/img/GigCustomActivity")
public class GifCustomActivity extends JFTBaseActivity implements TemplatePlaybackController.PlaybackListener {
    /**
     * Source video path, injected from the intent extras; when it is null the screen skips all
     * setup and stays inert.
     */
    @Autowired
    String videoUrl;

    @BindView(R.id.ll_action)
    LinearLayout actionButton;
    @BindView(R.id.btn_crop)
    TextView btnCrop;
    @BindView(R.id.bubbleSeekBar02)
    IndicatorSeekBar fpsSeekBar;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.bubbleSeekBar)
    IndicatorSeekBar rateSeekBar;
    @BindView(R.id.tv_rate)
    TextView rateTextView;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.tv_size)
    TextView sizeTextView;

    private String outputDir;
    private MediaAsset mediaAsset;
    private TemplateMediaAssetsComposition composition;
    /**
     * Stays null until the first usable layout pass in setupCanvas, so every playback helper
     * checks for null first.
     */
    private GifPlayerController controller;
    /**
     * Created by startConvert and closed by ConvertListener or ResetButtonTask, both of which
     * assume it already exists.
     */
    ProgressDialog progressDialog;

    /**
     * Output frame rate passed to FFmpeg's -r option; it follows the fps seek bar's integer
     * progress.
     */
    private float fps = 12.0F;
    /**
     * Output scale factor; seek bar progress 50 gives 0.5, which halves both output dimensions.
     */
    private float rate = 1.0F;
    /**
     * Crop in source pixels as x, y, width and height; a zero width or height means no crop.
     */
    public Rect cropRect = new Rect(0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * Cached on the first layout so that later calls size the edit canvas from the original
     * container height.
     */
    private Size canvasSize;

    /**
     * Defers controller creation until the container has been laid out, because the edit canvas
     * size depends on its measured height.
     */
    private void setupCanvas() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with a zero size are ignored and the listener stays registered, so
                // it waits for a real size.
                if (rlVideo.getHeight() <= 0 || rlVideo.getWidth() <= 0) {
                    return;
                }
                // Removed before resizing the container, because setting new layout params
                // triggers another layout pass that would otherwise build a second controller.
                rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (canvasSize == null) {
                    canvasSize = new Size(rlVideo.getWidth(), rlVideo.getHeight());
                }
                // The canvas fits the screen width and the container height; the container is then
                // resized to exactly that canvas.
                Size editCanvasSize = composition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), canvasSize.getHeight());
                composition.refreshAllBindAsset();
                ViewGroup.LayoutParams params = rlVideo.getLayoutParams();
                params.width = editCanvasSize.getWidth();
                params.height = editCanvasSize.getHeight();
                rlVideo.setLayoutParams(params);
                controller = new GifPlayerController(GifCustomActivity.this, composition, liveWindow, rlVideo, editCanvasSize);
                controller.setPlaybackListener(GifCustomActivity.this);
                controller.setAutoPlay(true);
                controller.build();
                ivVideoPlay.setVisibility(View.INVISIBLE);
            }
        });
        rlVideo.requestLayout();
    }

    /**
     * Clicking the preview either stops playback and shows the play icon, or resumes from the
     * current position to the end.
     */
    private void togglePlayback() {
        if (controller == null) {
            return;
        }
        if (controller.isPlaying()) {
            ivVideoPlay.setVisibility(View.VISIBLE);
            controller.stopPlaybackIfActive();
            return;
        }
        ivVideoPlay.setVisibility(View.INVISIBLE);
        long position = controller.getCurrentPosition();
        long duration = controller.timeline.getDuration();
        // Restart from the beginning when playback stopped at the end
        if (Math.abs(position - duration) <= 100000L) {
            // For example, stopped at 4,950,000 of 5,000,000, the gap of 50,000 is within 100,000,
            // so playback restarts at 0.
            position = 0;
        }
        controller.playTimeline(position, duration);
    }

    /**
     * Disables the action button so a second conversion cannot start; it is re-enabled only when
     * the conversion ends or the file is rejected.
     */
    private void startConvert() {
        pausePlayback();
        setViewEnabled(actionButton, false);
        progressDialog = KeyboardUtils.showProgressDialog(this);
        // Shows 3/100 at once so the dialog visibly moves before FFmpeg reports any progress.
        progressDialog.setProgress(3, 100, "3/100");
        JFTBaseApplication.instance.getExecutor().execute(() -> runConvert());
    }

    /**
     * Gives the size that the scale factor applies to: the crop size when a crop is set, otherwise
     * the media's own dimensions.
     */
    private Size calculateCanvasSize() {
        if (cropRect.width == 0.0F || cropRect.height == 0.0F) {
            return mediaAsset.calculateDimension();
        }
        return new Size((int) cropRect.width, (int) cropRect.height);
    }

    private void startCrop() {
        pausePlayback();
        setViewEnabled(btnCrop, false);
        // Probes the file first, so an unsupported format is rejected before any frame is
        // extracted.
        if (ViewUtils.getAVFileInfo(videoUrl) == null) {
            showToast("视频格式不支持，请重新选择");
            setViewEnabled(btnCrop, true);
            return;
        }
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        JFTBaseApplication.instance.getExecutor().execute(() -> runCrop());
    }

    private void startComposition() {
        JFTBaseApplication.instance.getExecutor().execute(() -> buildComposition());
    }

    /**
     * Runs on the executor. It accepts the file only when the probe reports type 0, builds the
     * filter chain, and hands the FFmpeg run to ConvertListener.
     */
    private void runConvert() {
        NvsAVFileInfo info = ViewUtils.getAVFileInfo(videoUrl);
        if (info == null || info.getAVFileType() != 0) {
            showToast("文件不合法");
            MainHandler.getInstance().postOnMain(new ResetButtonTask(this));
            return;
        }
        // The output name comes from a hash of the source path, so converting the same video again
        // overwrites the same cache file, since -y is passed.
        String gifPath = MediaFileUtils.getCachePath(this) + "/" + HashUtils.hash(videoUrl) + ".gif";
        StringBuilder filter = new StringBuilder();
        // The crop goes before the scale, so the scale applies to the cropped size. With a 960x540
        // crop at 480,270 and rate 0.5, the filter is "crop=960:540:480:270,scale=iw*0.5:ih*0.5".
        if (cropRect.width > 0.0F && cropRect.height > 0.0F) {
            // Locale.US keeps the numbers free of locale digit or decimal formats; %.0f rounds the
            // pixel values to whole numbers.
            String crop = String.format(Locale.US, "crop=%.0f:%.0f:%.0f:%.0f,",
                    cropRect.width, cropRect.height, cropRect.x, cropRect.y);
            filter.append(crop);
        }
        String scale = "scale=iw*" + rate + ":ih*" + rate;
        filter.append(scale);
        String[] args = {"ffmpeg", "-i", videoUrl, "-r", fps + "", "-vf", filter.toString(), "-y", gifPath};
        FFmpegCmd.execute(args, new ConvertListener(this, gifPath));
    }

    /**
     * Runs on the main thread after the frame is saved, and opens the crop screen with request
     * code 10021, which onActivityResult checks for.
     */
    private void onCropFinished(String croppedPath, String resultPath) {
        setViewEnabled(btnCrop, true);
        dismissLoadingDelayed();
        CropUtils.Companion cropCompanion = CropUtils.Companion;
        cropCompanion.setCurrentPath(videoUrl);
        cropCompanion.startCropToDestination(this, croppedPath, resultPath, 10021);
    }

    /**
     * Extracts the frame at the current preview position on the executor, because decoding and
     * writing the bitmap are too slow for the main thread.
     */
    private void runCrop() {
        String croppedPath = FileUtil.saveBitmapToImgsDir(MediaFileUtils.getFrameBitmap(videoUrl, controller.getCurrentPosition()), "crop_img");
        String resultPath = FileUtil.getTmpDownloadDir() + "imgs/crop_imgimgPathResult.jpg";
        MainHandler.getInstance().postOnMain(() -> onCropFinished(croppedPath, resultPath));
    }

    private void initEditor() {
        KeyframeConvertManager keyframeManager = KeyframeConvertManager.getInstance();
        // setupCanvas runs only after the keyframe conversion of the composition's assets reports
        // completion.
        keyframeManager.convertAssets(this, composition, composition.getAssets(), () -> setupCanvas());
    }

    /**
     * Runs on the executor and then posts initEditor to the main thread, so the composition is
     * fully filled before the editor reads it.
     */
    private void buildComposition() {
        composition = new TemplateJsonComposition(outputDir);
        List<MediaAsset> assets = new ArrayList<>();
        assets.add(mediaAsset);
        composition.setAssets(assets);
        handler.post(() -> initEditor());
    }

    private void pausePlayback() {
        TemplateEditor editor = controller;
        if (editor != null) {
            editor.stopPlaybackIfActive();
        }
    }

    /**
     * The temp directory is created even without a video; the asset is made only when videoUrl is
     * set, and initViews stops otherwise.
     */
    private void loadMediaAsset() {
        outputDir = MediaFileUtils.ensureTempDir("");
        if (videoUrl != null) {
            MediaAsset asset = new MediaAsset(videoUrl, TimeRangeUtil.defaultTimeRange(videoUrl), outputDir);
            asset.setOriginPath(videoUrl);
            mediaAsset = asset;
        }
    }

    /**
     * Runs before bindListeners, so setting the seek bars does not fire the seek listeners; it
     * also fills the size labels once.
     */
    private void updateSeekBars() {
        fpsSeekBar.setProgress(fps);
        rateSeekBar.setProgress(rate * 100.0F);
        updateSizeText(rate);
    }

    /**
     * Both seek bars pause playback when touched. They update the settings on each seek step, so
     * the last reported value is the one used at conversion.
     */
    private void bindListeners() {
        rlMainVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pausePlayback();
                finish();
            }
        });
        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCrop();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConvert();
            }
        });
        rateSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                // Only the rate bar refreshes the size label, because the frame rate does not
                // change the output dimensions.
                rate = seekParams.progressFloat / 100.0F;
                updateSizeText(rate);
            }
        });
        rateSeekBar.setDecimalScale(1);
        rateSeekBar.setIndicatorTextFormat("${PROGRESS}%");
        fpsSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                fps = seekParams.progress;
            }
        });
        fpsSeekBar.setIndicatorTextFormat("${PROGRESS}");
    }

    /**
     * Disabled views are dimmed to 75% opacity so the user can see they are inactive.
     */
    void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0F : 0.75F);
    }

    /**
     * Updates two labels: the source file's extension and size in MB, and the scale percent with
     * the resulting output pixel size. For example, with scale 0.5 on a 1920x1080 canvas it shows
     * "50.0% (960 x 540)".
     */
    void updateSizeText(float scale) {
        String extension = FileUtil.getFileExtension(this.mediaAsset.getOriginPath());
        double fileSize = FileSizeUtils.getSize(this.mediaAsset.getOriginPath(), 3);
        String sizeText = String.format(Locale.getDefault(), "%s %.1f MB", extension, fileSize);
        this.sizeTextView.setText(sizeText);
        Size size = this.calculateCanvasSize();
        String rateText = String.format(Locale.getDefault(), "%.1f%% (%.0f x %.0f)", scale * 100.0F, (float) size.getWidth() * scale, (float) size.getHeight() * scale);
        this.rateTextView.setText(rateText);
    }

    @Override
    public void onPlaybackEnded() {
        this.ivVideoPlay.setVisibility(View.VISIBLE);
        this.ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        loadMediaAsset();
        if (mediaAsset == null) {
            return;
        }
        updateSeekBars();
        startComposition();
        bindListeners();
    }

    @Override
    public void onPlaybackPaused() {
        ivVideoPlay.setVisibility(View.VISIBLE);
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    @Override
    public void onPlaybackProgress(long position, long duration) {
    }

    @Override
    public void onPlaybackStarted() {
        ivVideoPlay.setVisibility(4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful return, result code -1, from the crop screen opened with
        // request 10021.
        if (requestCode == 10021 && resultCode == -1) {
            if (data != null) {
                float cropX = data.getFloatExtra("crop_x", 0.0F);
                float cropY = data.getFloatExtra("crop_y", 0.0F);
                float cropWidth = data.getFloatExtra("crop_width", 0.0F);
                float cropHeight = data.getFloatExtra("crop_height", 0.0F);
                Size dimension = this.mediaAsset.calculateDimension();
                if (dimension != null) {
                    // The crop screen returns fractions of the frame; with 1920x1080 media and
                    // crop_x 0.25, the pixel x is 480. When the dimension is unknown, the previous
                    // crop is kept.
                    this.cropRect = new Rect((float) dimension.getWidth() * cropX, (float) dimension.getHeight() * cropY, (float) dimension.getWidth() * cropWidth, (float) dimension.getHeight() * cropHeight);
                }
                this.updateSizeText(this.rate);
                // The fractional crop is also stored on the asset so the preview can show the
                // cropped area after the refresh.
                this.mediaAsset.metadata.croppedRect = new Rect(cropX, cropY, cropWidth, cropHeight);
                this.controller.refreshAsset(this.mediaAsset);
                // Playback resumes after a short delay, giving the asset refresh time to take
                // effect first.
                MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        togglePlayback();
                    }
                }, 100L);
            }
            // Temporary crop frames are deleted on any successful return, even when no data came
            // back.
            FileUtil.deleteImgsWithPrefix("crop_img");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_custom);
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases background conversions, cached thumbnails and cached streaming resources tied
        // to this screen.
        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        NvsStreamingContext.getInstance().clearCachedResources(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the timeline on return to the screen, but only once the controller exists.
        TemplateTimelineRenderer renderer = controller;
        if (renderer != null) {
            renderer.refreshTimeline();
        }
    }

    @Override
    protected void onStop() {
        // Any exception from stopping is logged instead of thrown, so leaving the screen does not
        // crash it.
        try {
            super.onStop();
            this.pausePlayback();
        } catch (Exception e) {
            Logger.error(this.tag, e);
        }
    }

    /**
     * Player controller for this screen; after each timeline build it resets to the start, reports
     * zero progress and may start playing.
     */
    private static class GifPlayerController extends TemplateEditor {
        /** Whether the preview starts playing from the beginning once the timeline is built. */
        private boolean autoPlay;

        public GifPlayerController(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, NvsLiveWindowExt liveWindow, RelativeLayout layout, Size size) {
            super(activity, composition, liveWindow, layout, size);
        }

        @Override
        protected void applyPostProcess() {
            // Seeks to position 0 so the preview shows the first frame and position reads start
            // from there.
            streamingContext.seekTimeline(timeline, 0, 1, 0);
            TemplatePlaybackController.PlaybackListener playbackListener = listener;
            if (playbackListener != null) {
                playbackListener.onPlaybackProgress(0, timeline.getDuration());
            }
            // Without autoPlay, the preview stays paused on the first frame; this screen always
            // turns it on before building.
            if (!autoPlay) {
                return;
            }
            // Start playing from the beginning shortly after the seek
            MainHandler.getInstance().postOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    playTimeline(0, timeline.getDuration());
                }
            }, 100L);
        }

        public void setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }
    }
}
