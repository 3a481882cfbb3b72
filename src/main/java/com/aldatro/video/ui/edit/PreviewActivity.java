/*
 * Plays a saved template in a full-screen preview with a play/pause button, a seek bar and a close
 * button, restoring the playhead and play state it was launched with. Setup runs as a chain:
 * initLoading starts loadComposition on the application executor, which builds the composition and
 * posts setupEditor. Once asset conversion calls back, clearOverlay waits for rlVideo to be laid
 * out, resizes it to the edit canvas and only then creates editPresenter. Until that point
 * editPresenter is null, so every handler that uses it checks first. The playing field mirrors the
 * player's state and drives the play icon.
 */
package com.aldatro.video.ui.edit;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.meicam.sdk.NvsLiveWindowExt;
import com.widget.BubbleSeekBar;

import app.editor2.KeyframeConvertManager;

import util.StoragePaths;
import util.StatusBarUtils;

import editor.EditorContext;

import media.MediaFileUtils;

import display.DensityUtils;

import app.editor.preview.TemplatePreviewFragment;

@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/home/PreviewActivity")
public class PreviewActivity extends JFTBaseActivity {
    /**
     * 模板路径
     **/
    @Autowired(name = "type_template_file")
    public String templateFile = "";

    /**
     * 是否横屏模式
     **/
    @Autowired(name = "type_orientation_landscape")
    public boolean landscape = false;

    /**
     * 是否播放
     **/
    @Autowired(name = "type_is_playing")
    public boolean playing = false;

    /**
     * 当前预览时间
     **/
    @Autowired(name = "type_is_current_time")
    public long currentTime = 0;

    /**
     * Built off the main thread in loadComposition and read by every later setup step, so
     * setupEditor and clearOverlay must not run before that method has.
     */
    private TemplateMediaAssetsComposition templateComposition;
    
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.iv_play)
    ImageView ivPlay;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.bubbleSeekBar)
    BubbleSeekBar bubbleSeekBar;
    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;

   
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    /**
     * Owns the player; it is created in the layout listener of clearOverlay and released in
     * finish.
     */
    private TemplatePreviewFragment<TemplatePreviewFragment.TemplatePreviewListener> editPresenter;


    private void prepareCompositionAsync() {
        JFTBaseApplication.instance.getExecutor().execute(this::loadComposition);
    }

    private void setupEditor() {
        // convertAssets works through the composition's assets and runs the callback when it is
        // done, so the preview is built only from that callback.
        KeyframeConvertManager.getInstance().convertAssets(this, templateComposition,
                templateComposition.getAssets(), () -> {
                    clearOverlay();

                });
    }

    private void loadComposition() {
        // Runs on the executor thread, opening the template from the path returned by
        // MediaFileUtils.ensureTempDir.
        templateComposition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(templateFile));
        float pixelPerMicrosecondFactor = templateComposition.pixelPerMicrosecondFactor;
        // Non-positive factors fall back to 1, so a factor of 0 or -2 gives a scale of 1, while
        // 0.5 is kept as is.
        StoragePaths.scale = pixelPerMicrosecondFactor <= 0 ? 1 : pixelPerMicrosecondFactor;
        if (templateComposition.getAssets().isEmpty() && !templateComposition.getAssets().isEmpty()) {
            templateComposition.customRatio = templateComposition.quality.applyRatio(templateComposition.getAssets().get(0).getDimension());
        }

        templateComposition.setOriginCustomRatio(templateComposition.customRatio);
        // The remaining steps build views and the player, so they are handed to handler instead of
        // running on the executor thread.
        handler.post(this::setupEditor);

    }

    private void updatePlayButtonIcon() {
        if (ivPlay != null) {
            ivPlay.setImageResource(playing ? R.drawable.icon_video_pause : R.drawable.icon_video_play);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initLoading() {
        super.initLoading();
        prepareCompositionAsync();
    }

    public void clearOverlay() {
        templateComposition.isCover = false;
        // rlVideo may have no size yet, so sizing waits for a layout pass; the requestLayout call
        // below forces one.
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes with a zero width or height are ignored. The listener removes
                // itself on the first pass with a real size, so each clearOverlay call creates the
                // presenter only once.
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The view size pairs the full screen width with rlVideo's height, and the
                    // canvas fitted into it becomes rlVideo's new width and height.
                    Size viewSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    Size canvasSize = templateComposition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    ViewGroup.LayoutParams layoutParams = rlVideo.getLayoutParams();
                    layoutParams.width = canvasSize.getWidth();
                    layoutParams.height = canvasSize.getHeight();
                    rlVideo.setLayoutParams(layoutParams);

                    editPresenter = new TemplatePreviewFragment<>(new EditorContext(PreviewActivity.this), liveWindow,
                            rlVideo, mTimeLineEditorLayout, templateComposition, viewSize, canvasSize, new TemplatePreviewFragment.TemplatePreviewListener() {

                        @Override
                        public void onPlaybackProgress(long currentPlaybackTime, long totalDuration) {
                            // Converts the position to a percentage for the seek bar; for example,
                            // 2,000,000 of 8,000,000 gives 25.
                            float progress = (float) currentPlaybackTime / totalDuration * 100F;
                            if (bubbleSeekBar != null) {
                                bubbleSeekBar.setProgress(progress);
                            }
                        }

                        @Override
                        public void onPlaybackStarted() {

                        }

                        @Override
                        public void onPlaybackPaused() {

                        }

                        @Override
                        public void onPlaybackEnded() {

                        }


                    });
                    // After a 600 ms delay the player moves to the launch time and the seek bar is
                    // matched; for example, currentTime 3,000,000 on a 12,000,000 timeline sets
                    // 25. togglePlayback runs only when playing is true, and then the icon is
                    // refreshed.
                    handler.postDelayed(() -> {
                        editPresenter.seekTo(currentTime, 0);
                        float progress = currentTime / (float) editPresenter.getTimelineDuration() * 100F;
                        if (bubbleSeekBar != null) {
                            bubbleSeekBar.setProgress(progress);
                        }
                        if (playing)
                            editPresenter.togglePlayback();
                        updatePlayButtonIcon();
                    }, 600);
                }
            }
        });
        rlVideo.requestLayout();

    }


    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(true);
        StatusBarUtils.setLightMode(false, this);
        // Progress set in code, such as from onPlaybackProgress, returns early. A user drag pauses
        // playback, clears playing and seeks to the same fraction of the timeline; for example, 40
        // on a 10,000,000 timeline seeks to 4,000,000.
        bubbleSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                if (!fromUser) return;
                if (editPresenter != null) {
                    editPresenter.pausePlaybackIfPlaying();
                    playing = false;
                    updatePlayButtonIcon();
                    long duration = editPresenter.getTimelineDuration();
                    editPresenter.seekTo((long) (duration * progressFloat / 100F), 0);
                }

            }
        });


        // Orientation is forced only for landscape; otherwise the current setting is left alone.
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    @Override
    public void finish() {
        // editPresenter stays null if layout never completed, and release is skipped in that case.
        if (editPresenter != null) {
            editPresenter.release();
        }
        // Every finish, including the one from the close button, reports result code 10085 to the
        // caller.
        setResult(10085);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        // Binding must follow setContentView, so that the annotated views can be found in the
        // inflated layout.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On API 27 and above, the requested orientation is reset on destroy, undoing any
        // landscape request made in initViews.
        if (Build.VERSION.SDK_INT >= 27) { //8.1
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    @OnClick({R.id.iv_play, R.id.iv_close})
    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
        switch (v.getId()) {
            case R.id.iv_close: {
                finish();
                break;
            }
            case R.id.iv_play: {
                // The flag flips even before the player exists, so a tap made before setup changes
                // what the delayed step in clearOverlay does.
                playing = !playing;
                if (editPresenter != null) {
                    editPresenter.togglePlayback();
                }
                updatePlayButtonIcon();
                break;
            }

        }
    }

}
