/*
 * Runs the audio recording screen: it loads a template composition, builds a MusicEditPresenter
 * over the live window and the timeline, and passes button, menu, gesture and result events to it.
 * Loading happens in stages. initLoading starts initComposition on the application executor, which
 * posts preloadAssets back through handler, and the asset conversion callback finally calls
 * setupEditor. Until that last step editor is null, so most handlers check it first. The listeners
 * share one composition, and changes to the text content or text size are written into it and
 * saved through CompositionHistory.
 */
package com.aldatro.video.ui.edit.videorecorder;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RecallEvent;
import com.aldatro.video.model.ResetViewRefreshEvent;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderItemWaveformView;
import com.aldatro.video.ui.edit.videorecorder.widget.AudioRecorderTimelineLayout;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.template.model.AudioRecorderInfo;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.editor2.CompositionHistory;
import app.editor2.KeyframeConvertManager;
import app.editor2.ViewUtils;

import app.media.MusicEditPresenter;
import app.media.MusicEditView;
import app.ui.tools.SeekBarListenerAdapter;
import media.MediaFileUtils;
import app.file.FileUtil;

import util.KeyboardUtils;
import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;

import editor.EditorContext;

import display.DensityUtils;

import log.Logger;

import com.alibaba.android.arouter.launcher.ARouter;

import java.io.File;
import java.util.List;

/**
 * 录制界面
 */
@Route(path = "/ui/func/VideoRecorderActivity")
public class AudioRecorderActivity extends JFTBaseActivity {

    /**
     * Filled from the intent extra "type_template_file". initComposition passes it through
     * MediaFileUtils.ensureTempDir and stores the result before it opens the composition.
     */
    @Autowired(name = "type_template_file")
    public String templateFile = "";

    /**
     * Filled from the intent extra "recode_name". startExport hands it to the editor's
     * applySoundEffect.
     */
    @Autowired(name = "recode_name")
    public String recordName = "";

    @BindView(R.id.liveWindow)
    NvsLiveWindowExt liveWindow;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.mTimeLineEditorLayout)
    AudioRecorderTimelineLayout mTimeLineEditorLayout;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;

    @BindView(R.id.iv_recallNext)
    ImageView ivRecallNext;
    @BindView(R.id.iv_recallPre)
    ImageView ivRecallPre;

    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;

    @BindView(R.id.rv_items)
    RecyclerView rvItems;

    @BindView(R.id.tv_record_text)
    TextView tvRecordText;

    @BindView(R.id.fl_menu)
    ViewGroup flMenu;

    @BindView(R.id.fl_text_size)
    ViewGroup flTextSize;

    @BindView(R.id.et_content)
    EditText etContent;

    @BindView(R.id.bubbleSeekBar)
     IndicatorSeekBar bubbleSeekBar;

    @BindView(R.id.touchScaleView)
    TouchScaleView touchScaleView;

    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;

    /**
     * Created in initComposition on the executor thread. Every listener set up in initLoading
     * reads it.
     */
    private TemplateMediaAssetsComposition composition;

    /**
     * Built in setupEditor and given both to the presenter and to EditMenuManager.
     */
    private EditorContext menuHelper;
    /**
     * Stays null until setupEditor runs at the end of the loading chain. Handlers that can fire
     * earlier test it before use.
     */
    private MusicEditPresenter editor;

    @Override
    public void initLoading() {
        super.initLoading();
        //初始化composition
        startLoadingComposition();
        // Composition loading is asynchronous, so the listeners below are registered before the
        // composition and the editor exist.
        initTouchScale();
        // 时间线滚动/触摸回调
        initTimelineListeners();

        // Undo and redo start disabled and at half opacity until a ResetViewRefreshEvent reports
        // history.
        updateRecallButtons(false, false);

        //底部tab按钮
        initActionList(rvItems);

        // While the user drags, only the preview text is resized. The size is written to the
        // composition and saved once, when the drag ends, so a whole drag costs one save rather
        // than one per step.
        bubbleSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
                AudioRecorderInfo audioRecorderInfo = composition.getAudioRecorderInfo();
                if (audioRecorderInfo != null) {
                    float progressFloat = seekBar.getProgressFloat();
                    audioRecorderInfo.setTextSize(progressFloat);
                    CompositionHistory.Companion.getInstance().saveCompositionAsync(composition, null, false, null);
                }
            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                float progressFloat = seekParams.progressFloat;
                etContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, progressFloat);
            }
        });

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every change to the text writes the full content back to the composition and starts
            // an async save. This includes the setText in setupEditor that restores the stored
            // content.
            @Override
            public void afterTextChanged(Editable editable) {
                AudioRecorderInfo audioRecorderInfo = composition.getAudioRecorderInfo();
                if (audioRecorderInfo != null) {
                    audioRecorderInfo.setContent(etContent.getText().toString());
                    CompositionHistory.Companion.getInstance().saveCompositionAsync(composition, null, false, null);
                }
            }
        });

    }

    /**
     * Pinch zoom changes composition.pixelPerMicrosecondFactor within the range 0.05 to 20. It
     * then redraws the timeline around the time that was current when the pinch began.
     */
    private void initTouchScale() {
        touchScaleView.setTouchScaleListener(new TouchScaleView.TouchScaleListener() {
            // Captured once per gesture in onScaleBegin, so every onScale step scrolls back to the
            // same time instead of drifting with each redraw.
            private long startTime = 0l;

            @Override
            public void onScaleBegin() {
                if (editor == null) return;
                startTime = editor.getCurrentTime();
            }

            @Override
            public void onScale(float scale) {
                if (editor == null) return;
                // Zoom stops when the factor already sits at a bound and the gesture pushes
                // further. For example, with a factor of 20 and a scale of 1.1, newFactor is 22 and
                // the method returns without redrawing.
                float newFactor = composition.pixelPerMicrosecondFactor * scale;
                // The early return tests the current factor, not only the product, so a pinch that
                // moves back inside the range is still applied.
                if ((newFactor <= 0.05 && composition.pixelPerMicrosecondFactor * 100 == 5) || (newFactor >= 20 && composition.pixelPerMicrosecondFactor == 20)) {
                    return;
                }
                composition.pixelPerMicrosecondFactor *= scale;

                // Products outside the range are clamped. A factor of 15 scaled by 1.5 gives 22.5,
                // which is stored as 20. A factor of 0.06 scaled by 0.5 gives 0.03, which is
                // stored as 0.05.
                if (composition.pixelPerMicrosecondFactor > 20) {
                    composition.pixelPerMicrosecondFactor = 20;
                } else if (composition.pixelPerMicrosecondFactor < 0.05f) {
                    composition.pixelPerMicrosecondFactor = 0.05f;
                }
                // StoragePaths.scale mirrors the factor and falls back to 1 when the factor is
                // zero or negative.
                StoragePaths.scale = composition.pixelPerMicrosecondFactor <= 0 ? 1 : composition.pixelPerMicrosecondFactor;
                editor.updateSelectionState();
                editor.scrollToTime(startTime);
                mTimeLineEditorLayout.updateThumbnails();

                // The selection slider is re-anchored to the selected asset because the asset's
                // pixel position changed with the zoom.
                MediaAsset asset = editor.getSelectedAsset();
                if (asset != null) {
                    mTimeLineEditorLayout.showSlideFor(asset);
                }
            }
        });
    }

    /**
     * convertAssets calls setupEditor when it finishes, which is the last step of loading.
     */
    private void preloadAssets() {
        //预加载数据
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::setupEditor);
    }

    /**
     * 准备composition数据
     */
    private void startLoadingComposition() {
        // The composition is read off the UI thread. initComposition posts back through handler
        // before any view is touched.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            initComposition();
        });
    }

    private void initComposition() {
        this.templateFile = MediaFileUtils.ensureTempDir(templateFile);
        this.composition = new TemplateMediaAssetsComposition(this.templateFile);
        CompositionHistory.Companion.setCurrentType(6);

        StoragePaths.scale = this.composition.pixelPerMicrosecondFactor <= 0 ? 1 : this.composition.pixelPerMicrosecondFactor;

        // Taken before the placeholder is added below, so it marks templates that arrived with no
        // assets.
        boolean isNewTemplate = this.composition.getAssets().isEmpty();
        //添加媒体资源
        List<MediaAsset> assets = this.composition.getAssets();
        // An empty composition gets one blank image spanning 0 to 0.1 on the timeline, so from
        // here on the asset list is never empty.
        if (assets.isEmpty()) {
            String url = KeyboardUtils.getBlankImagePath(this);
            MediaAsset mediaAsset = new MediaAsset(url, new TimeRange(0d, 0.1d), this.composition.editorDirectory);
            mediaAsset.setOriginPath(url);
            assets.add(mediaAsset);
        }

        // Makes sure an AudioRecorderInfo exists. This lets the text listeners and setupEditor
        // read the content and size from it.
        if (this.composition.getAudioRecorderInfo() == null) {
            AudioRecorderInfo audioRecorderInfo = new AudioRecorderInfo();
            this.composition.setAudioRecorderInfo(audioRecorderInfo);
        }

        // Only new templates take their ratio from the first asset, which here is the placeholder.
        // The float cast keeps a 1080 by 1920 image at 0.5625 instead of truncating it to 0.
        // Existing templates keep their stored customRatio.
        if (isNewTemplate && !this.composition.getAssets().isEmpty()) {
            //设置比例
            this.composition.customRatio = (float) this.composition.getAssets().get(0).getDimension().getWidth() / this.composition.getAssets().get(0).getDimension().getHeight();
        }
        // Whichever ratio applies is also recorded as the origin ratio.
        this.composition.setOriginCustomRatio(this.composition.customRatio);
        // Hands control back through handler, because setupEditor creates the presenter and
        // updates views.
        handler.post(()-> preloadAssets());
    }

    private void exitActivity() {

        finish();

    }

    private void exitAfterSave() {
        finish();
    }

    /**
     * Sends a fixed menu action code to the editor. editor is already set here, because this click
     * listener is attached inside setupEditor.
     */
    private void onCoverClick(View view) {
        editor.onMenuAction(65);
    }

    /**
     * Export callback: when the editor exists, it applies recordName through applySoundEffect.
     */
    private void startExport(String outputPath) {
        if (editor != null) {
            editor.applySoundEffect(recordName);
        }
    }

    /**
     * Swaps the menu panel and the record label. When both a waveform item and its attached music
     * are given, the menu shows and the label hides. If either is null, the reverse happens.
     */
    private void updateMenuVisibility(AudioRecorderItemWaveformView mediaAssetView, MediaAssetsComposition.AttachedMusic selectedAudio) {
        flMenu.setVisibility(mediaAssetView != null && selectedAudio != null ? View.VISIBLE : View.GONE);
        tvRecordText.setVisibility(mediaAssetView != null && selectedAudio != null ? View.GONE : View.VISIBLE);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initTimelineListeners() {
        // Every scroll of the timeline layout reports a timestamp and a horizontal offset to
        // onTimelineScroll, which keeps the second scroll view in step.
        ObservableScrollView timelineScrollView = mTimeLineEditorLayout.getTimelineItemView().getObservableScrollView();
        mTimeLineEditorLayout.setSecondScrollView(timelineScrollView);
        mTimeLineEditorLayout.addScrollListener((ts, sx) -> onTimelineScroll(timelineScrollView, ts, sx));
        // The listener returns false, so the timeline keeps its own touch handling while the
        // detector only watches. Each touch sets the editor flag, and a scroll gesture starts
        // playback.
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (editor != null) {
                    editor.setEditorFlag(true);
                }
                // Created on the first touch and reused for every later one.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(AudioRecorderActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            if (editor != null) {
                                editor.startPlayback();
                            }
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {

                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    private void onTimelineScroll(ObservableScrollView timelineScrollView, long ts, int sx) {
        MusicEditPresenter editor = this.editor;
        if (editor != null) {
            editor.updateSelectionState();
            // The second view is moved only when it is not scrolling itself, so the sync does not
            // fight the user's own drag on it.
            if (timelineScrollView != null && !timelineScrollView.isScrolling()) {
                timelineScrollView.scrollTo(sx, 0);
            }
            // The time labels and seeking follow the scroll only during playback. When paused, the
            // method stops after updating the selection and the scroll position.
            if (!editor.isPlaying()) return;

            // Both times are divided by 1000 before formatting. For example, a ts of 5,000,000 is
            // passed as 5,000.
            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(ts / 1000));
            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
            editor.seekTo(ts, 0);
        }
    }

    private void showPlayButton() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    private void showPauseButton() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    /**
     * Export needs at least one attached music track. Without one, a toast is shown and export is
     * not started.
     */
    private void onExportClick() {
        if (composition.getAttachedMusic().isEmpty()) {
            showToast("您还没有录音音频");
            return;
        }
        // startExport runs as the callback of exportVideo, which also receives the ad code id from
        // resources.
        exportVideo(getResources().getString(R.string.tt_ad_codeId_export), this::startExport);
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
    }

    /**
     * Builds a horizontal bar of action items from VevEditBean.getSelectedAudioRecorder. Each icon
     * is tinted white, and a tap first runs onViewClick and then passes the item's type to
     * editor.onMenuAction. Exceptions from that call are only logged.
     */
    public void initActionList(RecyclerView rvItems) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvItems.setLayoutManager(layoutManager);
        RecyclerView.Adapter adapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getSelectedAudioRecorder(this), new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean data) {
                holder.setText(R.id.tv_action, data.getName());
                ImageView imageView = (ImageView) holder.getView(R.id.iv_action_icon);
                KeyboardUtils.tintImage(AudioRecorderActivity.this, imageView, data.getResId(), R.color.white);
                holder.setImageResource(R.id.iv_action_icon, data.getResId());
                holder.getConvertView().setOnClickListener(view -> onItemClick(data, view));
                ViewUtils.addClickEffect(holder.getConvertView());
            }

            private void onItemClick(VevEditorBean data, View view) {
                AudioRecorderActivity.this.onViewClick(view);
                try {
                    if (editor != null) {
                        editor.onMenuAction(data.getType());
                    }
                } catch (Exception e) {
                    Logger.log("PuzzleLongActivity", e.getMessage());
                }
            }
        };
        rvItems.setAdapter(adapter);
    }

    public void setupEditor() {
        // The target size uses the screen width in pixels and a fixed height of 720.
        // getEditCanvasSize derives the displayed canvas from it, and the canvas width is
        // converted to dp and passed to migrate.
        Size outSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), 720);
        //Display current canvas size
        Size viewp = composition.getEditCanvasSize(outSize.getWidth(), outSize.getHeight());
        composition.migrate(DensityUtils.pxToDp(JFTBaseApplication.instance, viewp.getWidth()));

        menuHelper = new EditorContext(this);

        editor = new MusicEditPresenter<>(menuHelper, liveWindow, rlVideo, mTimeLineEditorLayout, composition, outSize, viewp, new MusicEditView() {
            @Override
            public void onPlaybackProgress(long currentTime, long totalTime) {
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(currentTime / 1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalTime / 1000));
            }

            @Override
            public void onPlaybackEnded() {
                showPlayButton();
            }

            @Override
            public void onPlaybackPaused() {
                showPlayButton();
            }

            @Override
            public void onPlaybackStarted() {
                showPauseButton();
            }

            @Override
            public RelativeLayout getTimelineView() {
                return rlEditParent;
            }

            @Override
            public void onVolumeSeek(int type) {
                // The record label follows the value the presenter reports: 0 or 1 show stop
                // recording, 2 shows continue recording, and any other value shows start
                // recording.
                if (type == 0 || type == 1) {
                    tvRecordText.setText("停止录制");
                } else if (type == 2) {
                    tvRecordText.setText("继续录制");
                } else {
                    tvRecordText.setText("开始录制");
                }
            }
        });
        EditMenuManager.getInstance().attachComposition(menuHelper);
        editor.setLoopEnabled(false);
        // 视图控件回调
        mTimeLineEditorLayout.loadCover(composition.getUrl(composition.coverAsset));
        mTimeLineEditorLayout.getCoverView().setOnClickListener(this::onCoverClick);
        mTimeLineEditorLayout.setWaveformViewOnItemViewClick(this::updateMenuVisibility);

        // The composition is registered with CompositionHistory before the text restore below,
        // whose setText triggers a save through the watcher.
        CompositionHistory.Companion.getInstance().setCurrentComposition(composition);
        AudioRecorderInfo audioRecorderInfo = composition.getAudioRecorderInfo();
        if (audioRecorderInfo != null) {
            // This setText fires the watcher added in initLoading, which writes the same content
            // back and starts a save.
            etContent.setText(audioRecorderInfo.getContent());
            etContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, audioRecorderInfo.getTextSize());
        }

        File file = new File(FileUtil.joinPaths(composition.editorDirectory, "composition.json"));
        // If composition.json is missing from the editor directory, nothing has been saved yet, so
        // one save is started right away.
        if (!file.exists()) {
            CompositionHistory.Companion.getInstance().saveCompositionAsync(this.composition, null, false, null);
        }
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        // RecallEvent shows or hides undo and redo together. ResetViewRefreshEvent sets whether
        // each of them can be used.
        if (event instanceof RecallEvent) {
            RecallEvent recallEvent = (RecallEvent) event;
            ivRecallPre.setVisibility(recallEvent.hideRecall ? View.INVISIBLE : View.VISIBLE);
            ivRecallNext.setVisibility(recallEvent.hideRecall ? View.INVISIBLE : View.VISIBLE);
        } else if (event instanceof ResetViewRefreshEvent) {
            ResetViewRefreshEvent resetViewRefreshEvent = (ResetViewRefreshEvent) event;
            updateRecallButtons(resetViewRefreshEvent.isHasPre(), resetViewRefreshEvent.isHasNext());
        }
    }

    private void updateRecallButtons(boolean hasPre, boolean hasNext) {
        // Each button is checked for null before use. Enabled buttons show at full opacity and
        // disabled ones at 0.5.
        if (ivRecallPre != null) {
            ivRecallPre.setEnabled(hasPre);
            ivRecallPre.setAlpha(hasPre ? 1f : 0.5f);
        }
        if (ivRecallNext != null) {
            ivRecallNext.setEnabled(hasNext);
            ivRecallNext.setAlpha(hasNext ? 1f : 0.5f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10081 is the request code used when iv_add opens the audio picker. On result code 1008,
        // the FileInfo in the "audioInfo" extra is added as music, with an empty string as the
        // second argument.
        if (requestCode == 10081 && resultCode == 1008) {
            if (data != null) {
                MediaFileUtils.FileInfo audioInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                if (editor != null) {
                    editor.addMusic(audioInfo, "");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        // Binds the @BindView fields; they stay null until this call.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Presenter bus listeners are removed only if setupEditor ran. The streaming context cache
        // is cleared in every case.
        if (editor != null) {
            editor.unregisterBusListeners();
        }
        NvsStreamingContext.getInstance().clearCachedResources(false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed. The activity finishes only from the callback given to
        // saveCompositionAsync.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            CompositionHistory.Companion.getInstance().saveCompositionAsync(composition, null, false, this::exitAfterSave);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @OnClick({R.id.iv_back_container, R.id.tv_record_text, R.id.iv_recallPre, R.id.iv_recallNext, R.id.iv_video_play, R.id.iv_add, R.id.btn_output, R.id.iv_close, R.id.fl_edit_size})
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
        switch (view.getId()) {
            case R.id.iv_back_container: // 取消选中
                // 清除选中态
                if (mTimeLineEditorLayout != null) {
                    mTimeLineEditorLayout.clearSelection();
                }
                break;
            case R.id.tv_record_text:
                if (editor != null) {
                    editor.toggleRecord();
                }
                break;
            case R.id.iv_recallPre:
                if (editor != null) {
                    editor.undo(ivRecallPre, ivRecallNext);
                }
                break;
            case R.id.iv_recallNext:
                if (editor != null) {
                    editor.redo(ivRecallPre, ivRecallNext);
                }
                break;
            case R.id.iv_video_play:
                if (editor != null) {
                    editor.togglePlayback();
                }
                break;
            case R.id.iv_add:
                // Playback is started and then stopped before the picker opens. The picker's
                // result comes back through onActivityResult with request code 10081.
                if (editor != null) {
                    editor.startPlayback();
                    editor.stopPlayback();
                }
                ARouter.getInstance().build("/ui/editor/AudioSelectActivity")
                        .withInt("selectedType", 0)
                        .withInt("selectFrom", 1)
                        .withTransition(com.luck.picture.lib.R.anim.picture_anim_up_in, 0)
                        .navigation(this, 10081);
                break;
            case R.id.btn_output:
                onExportClick();
                break;
            case R.id.iv_close:
                // Close saves the same way as the back key and finishes from the save callback.
                CompositionHistory.Companion.getInstance().saveCompositionAsync(composition, null, false, this::exitActivity);
                break;
            case R.id.fl_edit_size:
                // Toggles the text size panel. When it opens, the seek bar is first set to the
                // stored size so that it matches the text.
                if (flTextSize.getVisibility() == View.VISIBLE) {
                    flTextSize.setVisibility(View.GONE);
                } else {
                    AudioRecorderInfo audioRecorderInfo = composition.getAudioRecorderInfo();
                    if (audioRecorderInfo != null) {
                        bubbleSeekBar.setProgress(audioRecorderInfo.getTextSize());
                    }
                    flTextSize.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }
}
