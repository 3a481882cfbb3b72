/*
 * Runs the timeline video editor screen: it builds the project on a background executor from the
 * template file plus the media queued in pendingMedia, converts its assets, and, once the preview
 * container has a real size, sizes the preview and creates the EditorTimelinePresenter held in
 * editor. Because editor and editorContext exist only after that step, most handlers test editor
 * for null. initLoading reads timelineItemView, which initViews sets, so it needs initViews to
 * have run first. Bus events reach handEvent and child screens reach onActivityResult, both
 * updating selection, playback, crop and VIP state, while EditMenuManager's menu stack picks the
 * centre lanes and edit tools through switchEditMode and updateNavVisibility.
 */
package com.aldatro.video.ui.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.editor.TemplateEditor;
import app.editor.preview.EditorTimelinePresenter;
import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;
import app.effect.PagEglRenderer;
import app.effect.TextureFilter;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.AddMusicEvent;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.CropVideoClipEvent;
import com.aldatro.video.model.EmphasizeTextChangedEvent;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewLayoutChangeEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.PickColorEvent;
import com.aldatro.video.model.RebuildAllItemView;
import com.aldatro.video.model.RecallEvent;
import com.aldatro.video.model.RefreshEditorRVEvent;
import com.aldatro.video.model.RefreshLocalFontEvent;
import com.aldatro.video.model.RefreshMainViewEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.RefreshTimeEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.ResetViewRefreshEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.edit.handler.MusicHandler;
import com.aldatro.video.ui.edit.handler.RecordEditHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.timeline.TimelineItemView;
import com.aldatro.video.ui.edit.timeline.TouchScaleView;
import com.aldatro.video.ui.edit.view.KeyFrameView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.edit.view.VipTipView;
import com.aldatro.video.ui.other.DevelopActivity;
import com.aldatro.video.ui.picselect.CustomTranslationActivity;
import com.aldatro.video.ui.quickshear.QuickShearActivity;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.dragview.CropView;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTrackVideoFx;
import com.meicam.sdk.NvsVideoTrack;

import org.greenrobot.eventbus.Subscribe;


import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import log.Logger;

import media.MediaFileUtils;

import files.FileNameUtils;

import org.greenrobot.eventbus.ThreadMode;

import editor.EditorContext;

import music.MusicLinkHelper;

import util.ClickDebounceUtil;
import util.MainHandler;
import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;
import util.UserSession;

import timeline.TrackListener;

import display.DensityUtils;

@Route(path = "/ui/edit/ActivityVEditor")
@SuppressLint("NonConstantResourceId")
public class VEditorActivity extends BaseEditorActivity<EditorTimelinePresenter<?>> {

    /**
     * Static, so it outlives any one screen; initCompositionInBackground appends its entries as
     * new assets on the executor thread and then replaces it with an empty list, so the same media
     * is not added to a later project.
     */
    public static ArrayList<LocalMedia.DeliveryModel> pendingMedia;
    @BindView(R.id.ns_view_above)
    NestedScrollView nsViewAbove;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.rl_edit_parent2)
    RelativeLayout rlEditParent2;
    @BindView(R.id.ll_test_shader)
    View llTestShader;
    @BindView(R.id.rl_pick_color)
    FrameLayout rlPickColor;
    @BindView(R.id.iv_key_frame)
    ImageView ivKeyFrame;
    @BindView(R.id.touchScaleView)
    TouchScaleView touchScaleView;
    private TimelineItemView timelineItemView;
    @BindView(R.id.ll_bottom_action)
    ViewGroup llBottomAction;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;
    @BindView(R.id.ll_scale)
    View llScale;
    @BindView(R.id.ll_scale_all)
    View llScaleAll;
    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;
    @BindView(R.id.tv_resolution)
    TextView tvResolution;
    @BindView(R.id.iv_resolution)
    ImageView ivResolution;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.v_resolution)
    ResolutionView vResolution;
    @BindView(R.id.mPreviewView)
    View mPreviewView;
    @BindView(R.id.iv_preview)
    ImageView ivPreview;
    @BindView(R.id.iv_recallPre)
    ImageView ivRecallPre;
    @BindView(R.id.iv_recallNext)
    ImageView ivRecallNext;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.iv_scale)
    ImageView ivScale;
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    @BindView(R.id.iv_pick_circle)
    ImageView ivPickCircle;
    @BindView(R.id.vipTipsView)
    VipTipView vipTipsView;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    /**
     * Defaults to an empty string when no extra is given; initCompositionInBackground replaces it
     * with the path returned by MediaFileUtils.ensureTempDir, and refreshCoverEntities and
     * openPreview then reuse that path.
     */
    @Autowired(name = "type_template_file")
    public String templateFile = "";
    @Autowired(name = "type_radio")
    public String typeRadio;
    /**
     * Tool id to open once the editor exists; onAssetsConverted acts on it only when it is above
     * 0, so the default -1 and also 0 open nothing.
     */
    @Autowired(name = "tools_init_selected")
    public int toolsInitSelected = -1;
    /**
     * Action handed to every timeline handler after the editor is built, again only when above 0
     * and only while editor is not null.
     */
    @Autowired(name = "tools_init_second_selected")
    public int toolsInitSecondSelected = -1;

    /**
     * Created together with the presenter in onAssetsConverted; keyFrameCallback checks it for
     * null because keyframe events may arrive before that.
     */
    private EditorContext editorContext;
    /**
     * Track effects added from the test-shader dialog, kept so the clear button can remove each
     * one from the video track and then empty the list.
     */
    private final List<NvsTrackVideoFx> testShaderFxs = new ArrayList<>();
    /**
     * Set from KeyBoardEvent; while false, isTouchOutsideEditText reports false instead of asking
     * the base class.
     */
    private boolean keyboardNeedHide = true;
    /**
     * Horizontal scroll position from which the tool strip above may show: half the screen width
     * minus 35 dp. E.g. a 1080 px wide screen at 3 px per dp gives 540 - 105 = 435 px.
     */
    private int scrollThreshold;
    /**
     * Whether clips are in the expanded fit state; it flips only when applyFullScreenToAll reports
     * that it applied, and sets the scale icon's rotation to 0 or 90 degrees.
     */
    private boolean scaleExpanded = true;
    /**
     * True from a CropVideoClipEvent until the next selection change; while set,
     * updateDragParentVisibility and the preview touch handler leave the drag frame hidden and the
     * crop view shown.
     */
    private boolean cropping = false;

    /**
     * Keyframe last highlighted or sought to in the timeline; the keyframe button removes it when
     * set and adds keyframes at the playhead when null.
     */
    private Keyframe selectedKeyframe;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initLoading() {
        super.initLoading();
        // The banner is loaded into its container and hidden straight away.
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
        CompositionHistory.Companion.setCurrentType(0);

        // Undo and redo start disabled and half transparent; ResetViewRefreshEvent later sets them
        // from the history state.
        updateRecallButtons(false, false);

        ivClose.setOnClickListener(this::onCloseClicked);

        // 每次更新后，判断nsview_top是否需要显示
        scrollThreshold = DensityUtils.getScreenWidth(this) / 2 - DensityUtils.dpToPx(this, 35);

        // Links the timeline editor layout to the item view's scroll view; the reverse link is set
        // further down, so each follows the other's horizontal scroll.
        setupTimelineListeners();

        View scrollView = timelineItemView.getScrollView();
        if (scrollView != null) {
            // A tap on the lanes (finger drifting at most 10 raw pixels) while a menu item is
            // selected clears the selection and pops one menu level, unless the music word item is
            // active. Lifting the finger always re-enables scrolling, and returning false lets the
            // scroll view still scroll.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                private float downRawX = 0;
                boolean moved = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            moved = false;
                            downRawX = event.getRawX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Compared on raw screen x so the scroll view's own movement doesn't
                            // shift the reading; e.g. down at 100 and up at 108 stays a tap, while
                            // 111 marks a move.
                            if (Math.abs(event.getRawX() - downRawX) > 10) {
                                moved = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            setScrollEnabled(true);
                            if (!moved && EditMenuManager.getInstance().isCurrentSelected()
                                    && !EditMenuManager.getInstance().isMusicItemWordActive()) {
                                getBusRegistrar().post(SelectedAsset.createEmpty());
                                EditMenuManager.getInstance().goBack();
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        // Makes the item lanes drive the editor layout's scroll too, and routes their scrolls into
        // onTimelineScrolled.
        ObservableScrollView observableScrollView = timelineItemView.getObservableScrollView();
        if (observableScrollView != null) {
            observableScrollView.setSecondScrollView(mTimeLineEditorLayout);
            observableScrollView.setCanScroll(true);
            observableScrollView.setScrollViewListener(this::onTimelineScrolled);
        }
        // Vertical scrolls of the tool strip are mirrored into the editor layout's tools by
        // onToolScrolled; scrollContentTo does the opposite direction.
        nsViewAbove.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) this::onToolScrolled);
        // The preview container consumes every touch; see onMainVideoTouch.
        rlMainVideo.setOnTouchListener(this::onMainVideoTouch);
        // Each LinearLayout child of the strip's content gets its index among all children as its
        // tag, which onToolItemClick maps to a function id; other children get neither a tag nor a
        // listener but still take up an index.
        for (int i = 0; i < ((LinearLayout) nsViewAbove.findViewById(R.id.ll_content)).getChildCount(); i++) {
            View view = ((LinearLayout) nsViewAbove.findViewById(R.id.ll_content)).getChildAt(i);
            if (view instanceof LinearLayout) {
                view.setTag(i);
                view.setOnClickListener(this::onToolItemClick);
            }
        }

        setupPickColorTouch();

        // Started last, after every listener is in place, since its completion builds the editor
        // those listeners call into.
        initCompositionAsync();
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, this);
        ViewUtils.addClickEffect(llScale);
        // Fetched from the editor layout; initLoading, setScrollEnabled and the selection code all
        // read it without a null check.
        timelineItemView = mTimeLineEditorLayout.getTimelineItemView();

        //region 初始化关键帧样式以及布局
        ivKeyFrame.setColorFilter(getResources().getColor(R.color.white));
        ViewUtils.addClickEffect(ivKeyFrame);
        //endregion

        if (DevelopActivity.isItemOpen("id_lut_filter")) {
            // The test-shader row shows only when the developer item of that id is switched on.
            llTestShader.setVisibility(View.VISIBLE);
        }
        setupMenu();
        setupTouchScale();
        mPreviewView.setOnClickListener(this::onPreviewClick);
        liveWindow.setOpaque(false);

        dragLayout.setCanMove(false);

        JFTBaseApplication.instance.getStorage().prepareResources(this, null);

        cropView.setCropMode(CropView.CropMode.FREE);

        setupTouchListener(rlVideo);

        llBottomAction.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                llBottomAction.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        ParamsSettingBean paramsSettingBean = UserSession.getInstance().getParams();
        // Label for the stored export width: 960 gives 480P, 1280 gives 720P, 1920 gives 1080P and
        // 4096 gives 2k/4k; missing settings or any other width keep 1080P.
        String resolution = "1080P";
        if (paramsSettingBean != null) {
            switch (paramsSettingBean.compileVideoRes) {
                case 960:
                    resolution = "480P";
                    break;
                case 1280:
                    resolution = "720P";
                    break;
                case 1920:
                    resolution = "1080P";
                    break;
                case 4096:
                    resolution = "2k/4k";
                    break;
            }
        }
        if (tvResolution != null)
            tvResolution.setText(resolution);
        // The panel's choices update the label and the compile rate; frame rate changes reach the
        // composition and item views only once they exist, and hide/show flip the arrow icon.
        vResolution.setISelectedCallback(new ResolutionView.PanelCallback() {
            @Override
            public void onResolutionChanged(String text) {
                if (tvResolution != null) tvResolution.setText(text);
            }

            @Override
            public void onFpsChanged(int fps) {
                if (composition != null)
                    composition.setCompileFPS(fps);
                if (editor != null) {
                    editor.refreshItemViews();
                }
            }

            @Override
            public void hide() {
                if (ivResolution != null) ivResolution.setImageResource(R.drawable.picture_icon_arrow_down);
            }

            @Override
            public void show() {
                if (ivResolution != null) ivResolution.setImageResource(R.drawable.picture_icon_arrow_up);

            }
        });
    }

    /**
     * Called by KeyframeConvertManager when asset conversion ends; everything that needs the
     * editor starts here. The work waits for a layout pass in which rlVideo has a size, so the
     * canvas can be fitted to the space the layout actually gave it.
     */
    public void onAssetsConverted() {
        dismissLoadingDelayed();

        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 确保布局完成
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    // Removed only once the container has a non-zero size, so earlier zero-size
                    // passes keep waiting; removing it before the resize below also keeps the
                    // editor from being built again on the next layout.
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Screen width and container height bound the area; getEditCanvasSize fits the
                    // project's canvas inside it, and rlVideo is then resized to exactly that
                    // canvas.
                    int width = DensityUtils.getScreenWidth(getApplicationContext());
                    // 使用容器高度
                    int containerHeight = rlVideo.getHeight();
                    // 默认先按照容器大小创建视频
                    Size size = new Size(width, containerHeight);
                    // 根据有效区域调整视频大小
                    Size videoSize = composition.getEditCanvasSize(size.getWidth(), size.getHeight());
                    ViewGroup.LayoutParams lp = rlVideo.getLayoutParams();
                    lp.width = videoSize.getWidth();
                    lp.height = videoSize.getHeight();
                    rlVideo.setLayoutParams(lp);

                    // migrate receives the fitted canvas width converted to dp.
                    composition.migrate(DensityUtils.pxToDp(JFTBaseApplication.instance, videoSize.getWidth()));

                    editorContext = new EditorContext(VEditorActivity.this);
                    // Both the bounding size and the fitted canvas size go to the presenter. Its
                    // callbacks update the time labels (values divided by 1000 before formatting),
                    // the play/pause icon, tool selection through onToolSelected and drag frame
                    // visibility, and hand it the views it draws into.
                    editor = new EditorTimelinePresenter<>(editorContext, liveWindow, rlVideo, mTimeLineEditorLayout, composition, size, videoSize, new TrackListener() {
                        @Override
                        public void onPlaybackProgress(long time, long duration) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(time / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(duration / 1000));
                        }

                        @Override
                        public RelativeLayout getToolbar() {
                            return rlMainVideo;
                        }

                        @Override
                        public void onPlaybackEnded() {
                            showPlayIcon();
                        }

                        @Override
                        public void setTrack(int index) {
                            onToolSelected(index);
                        }

                        @Override
                        public void setTimeRange(long duration, long time) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(time / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(duration / 1000));
                        }

                        @Override
                        public void onPlaybackPaused() {
                            showPlayIcon();
                        }

                        @Override
                        public void onPlaybackStarted() {
                            showPauseIcon();
                        }

                        @Override
                        public ViewGroup getCenterView(EnumCenterItemType type) {
                            return timelineItemView.getItemLayout(type);
                        }

                        @Override
                        public void refreshLayout() {
                            updateDragParentVisibility();
                        }

                        @Override
                        public RelativeLayout getTimelineView() {
                            return rlEditParent;
                        }

                        @Override
                        public ScrollView getScrollView() {
                            return timelineItemView.getScrollView();
                        }

                        @Override
                        public RelativeLayout getBottomBar() {
                            return rlEditParent2;
                        }
                    });

                    // The menu manager gets the context before any menu can act on the
                    // composition.
                    EditMenuManager.getInstance().attachComposition(editorContext);

                    // 不循环播放
                    editor.setLoopEnabled(false);

                    // The cover thumbnail is loaded from the cover asset's URL, and tapping it
                    // activates function 65 through the presenter.
                    mTimeLineEditorLayout.loadCover(composition.getUrl(composition.coverAsset));
                    mTimeLineEditorLayout.getCoverView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editor.activateFunctionIndex(65);
                        }
                    });
                    setupTransformListeners(editor);

                    // Bottom bar children animate in and out with a 62 dp layout transition.
                    llBottomAction.setLayoutTransition(ScreenUtils.createLayoutTransition(VEditorActivity.this, DensityUtils.dpToPx(VEditorActivity.this, 62)));

                    // Now that a video track exists, the item lanes get their real width.
                    updateItemWidth();

                    if (vResolution != null) {
                        vResolution.setNvsTimeline(editor.getTimeline());
                    }

                    // Posting this lets handEvent set the export label and VIP tips for the loaded
                    // project.
                    getBusRegistrar().post(new ExportVipCheckEvent());
                    CompositionHistory.Companion.getInstance().setCurrentComposition(composition);
                    // A thumbnail is saved right away only when the editor directory holds no
                    // composition.json yet.
                    if (!new File(FileUtil.joinPaths(composition.editorDirectory, "composition.json")).exists()) {
                        saveThumbnail(null);
                    }
                    // Tool and action requested by the launching intent are applied last, after
                    // the editor, menus and views are ready.
                    if (toolsInitSelected > 0) {
                        onToolSelected(toolsInitSelected);
                    }
                    if (toolsInitSecondSelected > 0 && editor != null) {
                        for (TimelineEditHandler handler : editor.getHandlers()) {
                            handler.handleAction(toolsInitSecondSelected);
                        }
                    }
                }
            }
        });
        rlVideo.requestLayout();
    }

    /**
     * Runs on the main thread; conversion ends by calling onAssetsConverted.
     */
    private void convertMediaAssets() {
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::onAssetsConverted);
    }


    /**
     * 在后台线程初始化合成工程（耗时操作）
     */
    private void initCompositionAsync() {
        // 显示等待动画
        postLoadingState(TimelineEditHandler.LoadingType.Common_Waiting);
        final VEditorActivity self = this;

        // The composition is read from disk off the main thread; the waiting animation is posted
        // first so it shows before the work starts.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            self.initCompositionInBackground();
        });
    }

    /**
     * 后台线程中执行的合成工程初始化
     */
    private void initCompositionInBackground() {
        // Stores the returned path back into templateFile so later reloads and the preview screen
        // use the same file.
        templateFile = MediaFileUtils.ensureTempDir(templateFile);
        composition = new TemplateMediaAssetsComposition(templateFile);
        composition.ensureFolder();

        // 设置全局缩放比例
        {
            // The timeline scale is shared through StoragePaths.scale; a zero or negative factor
            // becomes 1, e.g. 0 gives 1 while 2.5 stays 2.5.
            float scale = composition.pixelPerMicrosecondFactor;
            StoragePaths.scale = scale <= 0 ? 1 : scale;
        }

        // 添加成功选择的媒体资源
        {
            // Recorded before adding media: a project that starts with no assets takes its aspect
            // ratio from the first asset below.
            boolean needCropVideo = composition.getAssets().isEmpty();
            if (pendingMedia != null && pendingMedia.size() > 0) {
                List<MediaAsset> newAssets = new ArrayList<>();
                List<MediaAsset> assets = composition.getAssets();
                // 加载转场图片设置（图片时长）
                CustomTranslationActivity.TransSetting transSetting = CustomTranslationActivity.loadTransSetting();
                for (LocalMedia.DeliveryModel item : pendingMedia) {
                    // Each picked item becomes an asset with a default time range for its path,
                    // keeps its original path, and is appended both to the project and to
                    // newAssets.
                    MediaAsset mediaAsset = new MediaAsset(item.localPath, TimeRangeUtil.defaultTimeRange(item.localPath), composition.editorDirectory);
                    mediaAsset.setOriginPath(item.originPath);
                    assets.add(mediaAsset);
                    newAssets.add(mediaAsset);
                    // 应用转场图片设置（图片时长）
                    if (transSetting != null && mediaAsset.getMediaType() == MediaAsset.MediaType.IMAGE
                            && transSetting.intensity > 0) {
                        // Only images take the saved duration, and only when it is above 0; videos
                        // keep their default range.
                        mediaAsset.getRange().setDuration(transSetting.intensity);
                    }
                }
                // Transitions are applied to the new assets only, whenever a setting was saved,
                // even if its duration was 0.
                if (transSetting != null) {
                    CustomTranslationActivity.applyTranslations(newAssets);
                }
            }
            // Reset even when nothing was pending, so old entries can't be added to a later
            // project.
            pendingMedia = new ArrayList<>();
            // E.g. a first asset of 1080 x 1920 sets a ratio of 0.5625; projects that already had
            // assets keep theirs.
            if (needCropVideo && !composition.getAssets().isEmpty()) {
                composition.customRatio = (float) composition.getAssets().get(0).getDimension().getWidth() / (float) composition.getAssets().get(0).getDimension().getHeight();
            }
            // The ratio, whether just derived or loaded with the project, is also kept as the
            // origin ratio.
            composition.setOriginCustomRatio(composition.customRatio);
        }

        // 回到主线程继续处理
        handler.post(this::convertMediaAssets);
    }

    /**
     * While the keyboard should stay up, every touch counts as inside the text field.
     */
    @Override
    public boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (keyboardNeedHide) {
            return super.isTouchOutsideEditText(v, event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Used by the lanes' touch listener on finger lift; does nothing while the item view has no
     * observable scroll view.
     */
    public void setScrollEnabled(boolean canScroll) {
        if (timelineItemView.getObservableScrollView() != null) {
            timelineItemView.getObservableScrollView().setCanScroll(canScroll);
        }
    }

    public void showPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    public void showPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    /**
     * Bus events are matched by type in this order; every branch runs inside one try, so a failure
     * is logged and the rest of that event is dropped instead of propagating.
     */
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                onSelectedAssetChanged((SelectedAsset) event);

            } else if (event instanceof EmphasizeTextChangedEvent) {
                // Treated exactly as a selection change, using the selection carried by the event.
                onSelectedAssetChanged(((EmphasizeTextChangedEvent) event).selectedAsset);

            } else if (event instanceof RefreshTimeEvent) {
                RefreshTimeEvent refreshTimeEvent = (RefreshTimeEvent) event;
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(refreshTimeEvent.currentTime / 1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(refreshTimeEvent.duration / 1000));

            } else if (event instanceof StartEvent) {
                // Start and pause events are ignored until the presenter exists.
                if (editor != null) {
                    editor.resumePlayback();
                }

            } else if (event instanceof PauseEvent) {
                if (editor != null) {
                    editor.pausePlaybackIfPlaying();
                }

            } else if (event instanceof CropVideoClipEvent) {
                // Crop mode hides the drag frame and shows the crop view; the rect is applied in
                // the crop view's next layout pass, once it has been measured, and the listener
                // removes itself first so it runs once.
                cropping = true;

                final Rect cropRect = ((CropVideoClipEvent) event).rect;
                rlDragParent.setVisibility(View.INVISIBLE);
                cropView.setVisibility(View.VISIBLE);
                cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            cropView.setCropRect(cropRect.x, cropRect.y, cropRect.width, cropRect.height);
                        } catch (Exception e) {
                            Logger.error(tag, e);
                        }
                    }
                });

            } else if (event instanceof ResetViewRefreshEvent) {
                updateRecallButtons(((ResetViewRefreshEvent) event).isHasPre(), ((ResetViewRefreshEvent) event).isHasNext());

            } else if (event instanceof ResetCompositionEvent) {
                if (((ResetCompositionEvent) event).getComposition() != null) {
                    // Only a non-null composition replaces the current one; a null one leaves it
                    // as is.
                    composition = ((ResetCompositionEvent) event).getComposition();
                }

            } else if (event instanceof ItemViewLayoutChangeEvent) {
                updateItemWidth();

            } else if (event instanceof ExportVipCheckEvent) {
                // Export is labelled for VIP whenever the project needs VIP and the user is not
                // one; the tips bar is refreshed alongside.
                if (composition != null && composition.needVip() && !userManager.isVip()) {
                    btnOutput.setText("VIP 导出");
                } else {
                    btnOutput.setText("导出");
                }
                refreshVipTips();
            } else if (event instanceof PickColorEvent) {
                // The pick layer is shown or hidden and sized to 110% of the preview, centred;
                // e.g. a 1000 x 600 preview gives 1100 x 660. A snapshot of the preview goes to
                // GBData only when picking starts.
                rlPickColor.setVisibility(((PickColorEvent) event).showPick ? View.VISIBLE : View.GONE);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) rlPickColor.getLayoutParams();
                relativeParams.width = (int) (rlVideo.getWidth() * 1.1f);
                relativeParams.height = (int) (rlVideo.getHeight() * 1.1f);
                relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rlPickColor.setLayoutParams(relativeParams);

                if (((PickColorEvent) event).showPick) {
                    GBData.setBitmap(liveWindow.getBitmap());
                }
            } else if (event instanceof RefreshMainViewEvent) {
                // Re-applies the centre lanes currently chosen by the menu manager and refreshes
                // the edit tools.
                switchEditMode(EditMenuManager.getInstance().getCenterItemType());
                mTimeLineEditorLayout.refreshEditTools();

            } else if (event instanceof RefreshRectPositionEvent) {
                // A selected media asset takes precedence; the text box is refreshed only when no
                // asset is selected.
                MediaAsset selectedMediaAsset = editor.getSelectedAsset();
                if (selectedMediaAsset != null) {
                    refreshSelection();
                } else {
                    VideoTextEntity selectedTextEntity = editor.getSelectedText();
                    if (selectedTextEntity != null) {
                        updateTextEntityBox(selectedTextEntity);
                    }
                }
            } else if (event instanceof RecallEvent) {
                final boolean hideRecall = ((RecallEvent) event).hideRecall;
                ivRecallPre.setVisibility(hideRecall ? View.INVISIBLE : View.VISIBLE);
                ivRecallNext.setVisibility(hideRecall ? View.INVISIBLE : View.VISIBLE);

            } else if (event instanceof AddMusicEvent) {
                final AddMusicEvent musicEvent = (AddMusicEvent) event;
                // Adds the event's music and lyrics, then refreshes the edit tools so the change
                // shows.
                editor.addBackgroundMusic(musicEvent.getInfo(), musicEvent.getLyrics());
                mTimeLineEditorLayout.refreshEditTools();

            } else if (event instanceof RefreshEditorRVEvent) {
                // Pushes a menu entry of type NONE with no selection, whose function picks go
                // through onToolSelected.
                EditMenuManager.getInstance().pushMenu(FuncItemType.NONE, null, this::onToolSelected);

            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Delivered on the main thread; only stores the flag read by isTouchOutsideEditText.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handKeyBoardHideEvent(KeyBoardEvent event) {
        keyboardNeedHide = event.keyBoardNeedHide;
    }

    /**
     * Results are matched by request and result code pairs. Every result, matched or not, is also
     * passed to the presenter afterwards, except when a branch returns early (wrong font type,
     * missing data or asset in the text-cut result, or no presenter).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 10081 && resultCode == 1008) {
                if (data != null) {
                    // An audio file picked elsewhere becomes background music with empty lyrics.
                    MediaFileUtils.FileInfo fileInfo = (MediaFileUtils.FileInfo) data.getSerializableExtra("audioInfo");
                    if (editor != null)
                        editor.addBackgroundMusic(fileInfo, "");
                }

            } else if (requestCode == 10021 && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Crop extras default to 0 and false when missing.
                    float croppedImageViewX = data.getFloatExtra("crop_x", 0);
                    float croppedImageViewY = data.getFloatExtra("crop_y", 0);
                    float cropWidth = data.getFloatExtra("crop_width", 0);
                    float cropHeight = data.getFloatExtra("crop_height", 0);
                    float angle = data.getFloatExtra("crop_rotation", 0);
                    // The two flip extras are read crosswise and assigned crosswise again, so
                    // metadata.flipX ends up with crop_flip_X and metadata.flipY with crop_flip_Y.
                    boolean flipY = data.getBooleanExtra("crop_flip_X", false);
                    boolean flipX = data.getBooleanExtra("crop_flip_Y", false);
                    MediaAsset mediaAsset = editor.getSelectedAsset();
                    if (mediaAsset != null) {
                        editor.reportEdit("裁窗");
                        mediaAsset.metadata.croppedRect = new Rect(croppedImageViewX, croppedImageViewY, cropWidth, cropHeight);
                        mediaAsset.metadata.flipY = flipX;
                        mediaAsset.metadata.flipX = flipY;
                        // The rotation arrives in degrees and is stored in radians; e.g. 90
                        // becomes about 1.5708.
                        mediaAsset.metadata.rotation = (float) (angle / 180.0 * Math.PI);
                        editor.getTimelineController().refreshAsset(mediaAsset);
                        refreshSelection();
                    }
                }
                // Temporary crop images are deleted whether or not an asset was updated.
                FileUtil.deleteImgsWithPrefix("crop_img");
            } else if (requestCode == 10003 && resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    try {
                        // Only a .ttf or .otf file, in any letter case, is copied into the app's
                        // fonts folder under its own name; anything else shows a toast and returns
                        // before the presenter sees the result.
                        String path = ScreenUtils.getFilePathFromUri(this, data.getData());
                        String suffix = FileNameUtils.getExtension(path).toLowerCase();
                        if (!suffix.equals("ttf") && !suffix.equals("otf")) {
                            showToast("请选择 ttf/otf 类型字体文件");
                            return;
                        }
                        FileUtil.copyFile(path, getFilesDir() + "/fonts/" + new File(path).getName());
                        getBusRegistrar().post(new RefreshLocalFontEvent());
                    } catch (Exception e) {
                        Logger.error(tag, e);
                    }
                }
            } else if (requestCode == 10082 && resultCode == 10132) {
                if (data != null) {
                    // An empty cover path clears the cover's text and removes the cover asset;
                    // otherwise the picked file becomes a cover asset with a TimeRange of (0,
                    // 0.1). Either way isCover is reset and the cover's text is reloaded from the
                    // template on the executor.
                    String pkgTemplatePath = data.getStringExtra("cover_file_path");
                    composition.coverImageFromAlbum = data.getBooleanExtra("cover_file_path_is_from_photo", false);
                    if (TextUtils.isEmpty(pkgTemplatePath)) {
                        // 清空封面
                        composition.coverVideoTextEntities.clear();
                    }
                    composition.isCover = false;
                    if (!TextUtils.isEmpty(pkgTemplatePath)) {
                        composition.coverAsset = new MediaAsset(pkgTemplatePath, new TimeRange(0, 0.1), composition.editorDirectory);
                        mTimeLineEditorLayout.loadCover(pkgTemplatePath);
                    } else {
                        composition.coverAsset = null;
                        mTimeLineEditorLayout.loadCover("");
                    }
                    // 刷新文字特效
                    JFTBaseApplication.instance.getExecutor().execute(() -> {
                        refreshCoverEntities();
                    });
                    // Reconnects the presenter to the preview window after the cover change.
                    connectTimelineToWindow();
                }
            } else if (requestCode == 10084 && resultCode == 1014) {
                if (data != null) {
                    String pkgTemplatePath = data.getStringExtra("flag_tail_template_path");
                    // The tail template is inserted 100 ms later rather than inside the result
                    // callback.
                    handler.postDelayed(() -> {
                        onTailTemplateSelected(pkgTemplatePath);
                    }, 100);
                }
            } else if (requestCode == 10084 && resultCode == 1015) {
                // Returning without a tail, like returning from the preview screen, only
                // reconnects the preview after 100 ms.
                handler.postDelayed(this::connectTimelineToWindow, 100);
            } else if (requestCode == 10085 && resultCode == 10085) {
                handler.postDelayed(this::connectTimelineToWindow, 100);
            } else if (requestCode == QuickShearActivity.requestCodeEdit && resultCode == QuickShearActivity.resultCodeSaved) {
                if (data == null) {
                    return;
                }
                // Id of the asset that was cut; the assets and entities extras replace it below.
                String id = data.getStringExtra("selectedAssetId");
                String assetsStr = data.getStringExtra("assets");
                // Both extras are JSON arrays of objects, one per asset or text entity.
                JsonArray jaAssets = new JsonParser().parse(assetsStr).getAsJsonArray();
                List<MediaAsset> assets = new ArrayList<>();
                for (int i = 0; i < jaAssets.size(); i++) {
                    JsonObject json = jaAssets.get(i).getAsJsonObject();
                    assets.add(new MediaAsset(json, composition.editorDirectory));
                }
                String entitiesStr = data.getStringExtra("entities");
                JsonArray jaEntities = new JsonParser().parse(entitiesStr).getAsJsonArray();
                List<VideoTextEntity> entities = new ArrayList<>();
                for (int i = 0; i < jaEntities.size(); i++) {
                    JsonObject json = jaEntities.get(i).getAsJsonObject();
                    entities.add(new VideoTextEntity(json, false));
                }
                // Finds the cut asset and its index by id; if it is gone, or the presenter or its
                // controller is missing, the result is dropped.
                MediaAsset selectedAsset = null;
                int selectedAssetIndex = 0;
                for (int i = 0; i < composition.getAssets().size(); i++) {
                    MediaAsset mediaAsset = composition.getAssets().get(i);
                    if (mediaAsset.getId().equals(id)) {
                        selectedAsset = mediaAsset;
                        selectedAssetIndex = i;
                        break;
                    }
                }
                if (selectedAsset == null) {
                    return;
                }
                if (editor == null) {
                    return;
                }
                TemplateEditor templateEditor = editor.getTimelineController();
                if (templateEditor == null) {
                    return;
                }

                editor.reportEdit("文字快剪");

                // Its place on the timeline is read before the asset list changes.
                TimeRange selectedAssetTimeRange = templateEditor.getAssetTimeRange(selectedAsset);

                // Entity times come relative to the cut asset and are shifted by its start; e.g.
                // an asset starting at 5.0 and an entity at 1.0 lasting 2.0 gives an entity at 6.0
                // lasting 2.0.
                for (VideoTextEntity entity : entities) {
                    TimeRange range = entity.getTimeRange();
                    range = new TimeRange(selectedAssetTimeRange.startTime + range.startTime, range.getDuration());
                    entity.setTimeRange(range);
                }

                // 删除原素材，添加新素材
                composition.getAssets().remove(selectedAssetIndex);
                // The new assets take the removed asset's index; when the removal emptied the list
                // they are simply appended.
                if (composition.getAssets().isEmpty()) {
                    composition.getAssets().addAll(assets);
                } else {
                    composition.getAssets().addAll(selectedAssetIndex, assets);
                }

                // 添加文字
                composition.videoTextEntities.addAll(entities);

                // 标准化相关内容
                composition.refreshAllRelativeAssetTime();

                // 保持模板正确
                templateEditor.releaseEditor();

                // 重置视图
                editor.stopAndReset();
                // The rebuild and reset events are posted after stopAndReset so item views and
                // listeners pick up the edited composition.
                getBusRegistrar().post(new RebuildAllItemView());
                mTimeLineEditorLayout.refreshEditTools();
                getBusRegistrar().post(new ResetCompositionEvent(composition));
            }
            // Reached by every result that didn't return early, including codes no branch matched.
            if (editor != null) {
                editor.dispatchActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Runs on the executor: reloads the project from the template file and copies over only its
     * cover text entities.
     */
    private void refreshCoverEntities() {
        TemplateMediaAssetsComposition newComposition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(templateFile));
        composition.coverVideoTextEntities = newComposition.coverVideoTextEntities;
    }

    /**
     * Ignored for an empty or missing path; otherwise the tail is passed with the last asset's
     * index, the total time is refreshed and the preview reconnected.
     */
    private void onTailTemplateSelected(String path) {
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            LocalMedia.DeliveryModel localMedia = new LocalMedia.DeliveryModel(path, "");
            editor.onMediaPicked(composition.getAssets().size() - 1, Collections.singletonList(localMedia), false);
            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
            connectTimelineToWindow();
        }
    }

    /**
     * Makes the presenter receive the streaming engine's callbacks and shows its timeline in
     * liveWindow; called after returning from child screens and after adding a tail.
     */
    private void connectTimelineToWindow() {
        NvsStreamingContext.getInstance().setStreamingEngineCallback(editor);
        NvsStreamingContext.getInstance().setPlaybackCallback2(editor);
        NvsStreamingContext.getInstance().setPlaybackCallback(editor);
        NvsStreamingContext.getInstance().connectTimelineWithLiveWindowExt(editor.getTimeline(), liveWindow);
    }

    /**
     * Lane width is the screen width plus the video track duration scaled to pixels by
     * ScreenUtils, so it is recomputed after every zoom step.
     */
    private void updateItemWidth() {
        // 重置 item view 的宽度
        if (editor != null && editor.getVideoTrack() != null) {
            int width = DensityUtils.getScreenWidth(this) + ScreenUtils.scaleToInt(editor.getVideoTrack().getDuration(), this);
            timelineItemView.setItemWidth(width);
        }
    }

    // 根据滚动位置与菜单层级切换 nsViewAbove 的显示
    private void updateNavVisibility() {
        // E.g. with a threshold of 435 px, a scroll of 500 at the root menu shows the strip, while
        // 400, or any scroll in a sub-menu, hides it.
        if (mTimeLineEditorLayout == null) return;
        int value = mTimeLineEditorLayout.getScrollX();
        if (value >= scrollThreshold && EditMenuManager.getInstance().isRoot()) {
            nsViewAbove.setVisibility(View.VISIBLE);
        } else {
            nsViewAbove.setVisibility(View.GONE);
        }
    }

    /**
     * Views are bound before onInitComplete, since the setup that follows reads the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veditor);
        ButterKnife.bind(this);

        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));
        onInitComplete();

        // 注册对话框清理
        MusicLinkHelper.registerDialogCleanup(this);
    }

    /**
     * After a payment, a VIP user loses the banner and its close button; other users see no
     * change.
     */
    @Override
    protected void onPaySuccessRefresh() {
        super.onPaySuccessRefresh();
        if (UserSession.getInstance().isVip()) {
            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
            View adCloseView = findViewById(R.id.iv_ad_close);
            if (adCloseView != null) adCloseView.setVisibility(View.GONE);
        }
    }


    /**
     * The menu manager, converter, thumbnail loader, renderer, streaming context cache and cleaner
     * are shared instances, so resetting them here keeps this screen's state and pending work from
     * reaching the next editor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (editor != null) {
            editor.unregisterBusListeners();
        }
        EditMenuManager.getInstance().reset();
        KeyframeConvertManager.getInstance().cancelAll();

        // 清理缩略图缓存
        VideoThumbnailLoader.instance.clearAll();
        PagEglRenderer.getInstance().releasePlayer();
        // 清理缓存资源
        NvsStreamingContext.getInstance().clearCachedResources(false);
        // 释放编辑器缓存
        EditorCleaner.getInstance().cleanUp();
        // 释放GB资源
        GBData.release();
    }

    /**
     * Back is always consumed: on the main view it saves the draft, elsewhere it asks the menu
     * view to close, so the base class never handles it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (EditMenuManager.getInstance().getCenterItemType() == EnumCenterItemType.MainView) {
                saveDraftOnBack();
            } else {
                if (menuView != null) {
                    menuView.onDismissRequested();
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The presenter is reset on every resume, including returns from child screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (editor != null) {
            editor.resetEditor();
        }
    }

    /**
     * On stop, playback pauses and the thumbnail is saved; a failure, even in super.onStop, is
     * logged instead of thrown.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (editor != null)
                editor.pausePlaybackIfPlaying();
            saveThumbnail(null);
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Shared by the back key on the main view and the close button.
     */
    private void saveDraftOnBack() {
        saveDraft();
    }

    /**
     * Only main track assets, mosaic assets and non-emoji layer assets get the keyframe button;
     * anything else, or no asset, shows the preview button. In each case one of the two shows and
     * the other hides.
     */
    private void updateKeyFrameButtonForAsset(MediaAsset mediaAsset) {
        if (mediaAsset == null) {
            ivKeyFrame.setVisibility(View.GONE);
            ivPreview.setVisibility(View.VISIBLE);
            return;
        }

        // Main assets are matched with contains, mosaics and layers by reference.
        if (composition.getAssets().contains(mediaAsset)) {
            ivKeyFrame.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.GONE);
            return;
        }

        for (MosaicLayer mosaic : composition.getMosaics()) {
            if (mosaic.asset == mediaAsset) {
                ivKeyFrame.setVisibility(View.VISIBLE);
                ivPreview.setVisibility(View.GONE);
                return;
            }
        }

        for (LayerAssetComposition layer : composition.getLayers()) {
            if (layer.sticker != null && layer.sticker.isEmoji) {
                continue;
            }
            if (layer.asset == mediaAsset) {
                ivKeyFrame.setVisibility(View.VISIBLE);
                ivPreview.setVisibility(View.GONE);
                return;
            }
        }

        ivKeyFrame.setVisibility(View.GONE);
        ivPreview.setVisibility(View.VISIBLE);
    }

    private void updateKeyFrameButtonForEffect(VideoEffects videoEffects) {
        if (videoEffects == null) {
            ivKeyFrame.setVisibility(View.GONE);
            ivPreview.setVisibility(View.VISIBLE);
            return;
        }

        // An effect needs both to belong to the project and to support keyframes.
        if (composition.getEffects().contains(videoEffects) && videoEffects.supportKeyFrame()) {
            ivKeyFrame.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.GONE);
            return;
        }

        ivKeyFrame.setVisibility(View.GONE);
        ivPreview.setVisibility(View.VISIBLE);
    }

    private void updateKeyFrameButtonForText(VideoTextEntity videoTextEntity) {
        if (videoTextEntity == null) {
            ivKeyFrame.setVisibility(View.GONE);
            ivPreview.setVisibility(View.VISIBLE);
            return;
        }

        // Only text in the project's main text list qualifies.
        if (composition.videoTextEntities.contains(videoTextEntity)) {
            ivKeyFrame.setVisibility(View.VISIBLE);
            ivPreview.setVisibility(View.GONE);
            return;
        }

        ivKeyFrame.setVisibility(View.GONE);
        ivPreview.setVisibility(View.VISIBLE);
    }

    /**
     * Ids 3, 4, 8 and 25 first switch the centre lanes to text/emoji, music, bitmap or effect;
     * every id, listed or not, is then activated in the presenter. Nothing happens before the
     * presenter exists.
     */
    private void onToolSelected(int id) {
        if (editor == null) return;
        switch (id) {
            case 3:
                switchEditMode(EnumCenterItemType.TextEmojiView);
                break;
            case 4:
                switchEditMode(EnumCenterItemType.MusicView);
                break;
            case 8:
                switchEditMode(EnumCenterItemType.BitmapView);
                break;
            case 25:
                switchEditMode(EnumCenterItemType.EffectView);
                break;

        }
        editor.activateFunctionIndex(id);
    }

    /**
     * Main view shows the edit tools and crop view shows only music; both restore recorder volume
     * and clear the bottom edit area. Any other type hides the edit tools. The item view then
     * shows the chosen lanes and the tool strip visibility is re-evaluated.
     */
    private void switchEditMode(EnumCenterItemType type) {
        if (type == EnumCenterItemType.MainView || type == EnumCenterItemType.CropView) {
            if (type == EnumCenterItemType.MainView) {
                mTimeLineEditorLayout.showEditTools();
            } else {
                mTimeLineEditorLayout.showMusicOnly();
            }
            if (rlEditParent != null) {
                restoreRecorderVolume();
                rlEditParent.removeAllViews();
            }
        } else {
            mTimeLineEditorLayout.hideEditTools();
        }
        timelineItemView.showItemType(type);
        updateNavVisibility();
    }

    /**
     * Walks presenter, music handler and recorder, stopping quietly at the first one missing.
     */
    private void restoreRecorderVolume() {
        if (editor == null) return;
        MusicHandler musicHandler = editor.findHandler(MusicHandler.class);
        if (musicHandler == null) return;
        RecordEditHandler<?> recordingHandler = musicHandler.getAudioRecorder();
        if (recordingHandler != null) {
            recordingHandler.restoreVolume();
        }
    }

    /**
     * For the keyframe button, text beats effects and effects beat media assets. With neither
     * asset nor text selected the drag frame hides and, if the edit tools show, the main view is
     * restored; otherwise the frame shows unless a handler is active, and is placed over the text
     * or asset.
     */
    private void onSelectedAssetChanged(SelectedAsset selectedAsset) {
        cropping = false;
        EditMenuManager.getInstance().logCurrentType();
        MediaAsset mediaAsset = selectedAsset.selectedMediaAsset;
        VideoTextEntity videoTextEntity = selectedAsset.entity;
        VideoEffects videoEffects = selectedAsset.selectedVideoEffects;
        cropView.setVisibility(View.INVISIBLE);
        if (videoTextEntity != null) {
            updateKeyFrameButtonForText(videoTextEntity);
        } else if (videoEffects != null) {
            updateKeyFrameButtonForEffect(videoEffects);
        } else {
            updateKeyFrameButtonForAsset(mediaAsset);
        }
        // The scale button shows only for assets on the main track or in a layer.
        llScale.setVisibility(composition.getAssets().contains(mediaAsset) || composition.hasLayer(mediaAsset) ? View.VISIBLE : View.GONE);
        // 拖拽坐标
        if (mediaAsset == null && videoTextEntity == null) {
            rlDragParent.setVisibility(View.INVISIBLE);
            mTimeLineEditorLayout.refreshEditTools();
            if (mTimeLineEditorLayout.getEditToolsViewVisibility() == View.VISIBLE) {
                switchEditMode(EnumCenterItemType.MainView);
            }
        } else {
            if (editor.hasActiveHandler()) {
                rlDragParent.setVisibility(View.INVISIBLE);
            } else {
                rlDragParent.setVisibility(View.VISIBLE);
            }

            mTimeLineEditorLayout.showProgressPoint();
            if (videoTextEntity != null) {
                updateDragLayout(videoTextEntity);
            } else {
                updateDragLayout(mediaAsset);
            }
            // Only text entities get the edit button.
            if (videoTextEntity != null) {
                dragLayout.showEditButton();
            } else {
                dragLayout.hideEditButton();
            }
        }
        updateNavVisibility();
    }

    /**
     * editor may still be null here, in which case the root menu starts without a selection.
     */
    private void setupMenu() {
        EditMenuManager.getInstance().addListener(menuView);
        FuncItemType info = FuncItemType.NONE;
        SelectedAsset asset = editor == null ? null : editor.getSelected();
        EditMenuManager.getInstance().pushMenu(info, asset, this::onMenuFuncSelected);
        menuView.setFuncClickCallback(this::onMenuFuncClick);
        EditMenuManager.getInstance().addListener(this::onMenuInfoChanged);
    }

    private void onMenuFuncSelected(int index) {
        onToolSelected(index);
    }

    /**
     * Pops one level, then re-posts the new top's selection so the screen matches it, or an empty
     * selection when it has none.
     */
    private void onMenuFuncClick() {
        EditMenuManager.getInstance().goBack();
        EditMenuManager.MenuInfo top = EditMenuManager.getInstance().getTopInfo();
        if (top != null && top.getAsset() != null) {
            getBusRegistrar().post(top.getAsset());
        } else {
            getBusRegistrar().post(SelectedAsset.createEmpty());
        }
    }

    /**
     * Tools first follow the menu depth: root shows them, a video main top shows only music,
     * anything else hides them. switchEditMode runs afterwards and sets the tools again from the
     * centre type, so its choice is the one that stays.
     */
    private void onMenuInfoChanged(EditMenuManager.MenuInfo info) {
        if (EditMenuManager.getInstance().isRoot()) {
            mTimeLineEditorLayout.showEditTools();
        } else {
            if (EditMenuManager.getInstance().isVideoMainTop()) {
                mTimeLineEditorLayout.showMusicOnly();
            } else {
                mTimeLineEditorLayout.hideEditTools();
            }
        }
        switchEditMode(EditMenuManager.getInstance().getCenterItemType());
    }

    /**
     * The timeline zoom factor is multiplied by each pinch step and kept between 0.05 and 20;
     * StoragePaths.scale mirrors it, and the view is scrolled back to the time under the playhead
     * when the pinch began.
     */
    private void setupTouchScale() {
        touchScaleView.setTouchScaleListener(new TouchScaleView.TouchScaleListener() {
            private long startTime = 0;

            @Override
            public void onScaleStart() {
                // 记录手指按下初始状态
                startTime = editor.getCurrentTime();
            }

            // A step is skipped when it would push the factor past a bound it already sits on (the
            // floor is checked as 100 times the factor equal to 5); e.g. at 20, a step of 1.2
            // returns at once.
            @Override
            public void onScale(float scale) {
                // 缩放中
                if (composition.pixelPerMicrosecondFactor * scale <= 0.05 && 100.0f * composition.pixelPerMicrosecondFactor == 5.0f) {
                    return;
                }
                if (composition.pixelPerMicrosecondFactor * scale >= 20.0f && composition.pixelPerMicrosecondFactor == 20.0f) {
                    return;
                }
                // E.g. 1.0 times 1.5 gives 1.5, while 16 times 1.5 gives 24 and is clamped to 20.
                composition.pixelPerMicrosecondFactor *= scale;
                if (composition.pixelPerMicrosecondFactor > 20.0f) {
                    composition.pixelPerMicrosecondFactor = 20.0f;
                } else if (composition.pixelPerMicrosecondFactor < 0.05f) {
                    composition.pixelPerMicrosecondFactor = 0.05f;
                }
                if (composition.pixelPerMicrosecondFactor <= 0) {
                    StoragePaths.scale = 1;
                } else {
                    StoragePaths.scale = composition.pixelPerMicrosecondFactor;
                }
                updateItemWidth();
                editor.refreshItemViews();
                editor.scrollToTime(startTime);
                mTimeLineEditorLayout.updateThumbnails();
                // A selected asset gets its slide view redrawn at the new scale.
                MediaAsset mediaAsset = editor.getSelectedAsset();
                if (mediaAsset != null) {
                    mTimeLineEditorLayout.showSlideFor(mediaAsset);
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupPickColorTouch() {
        // Without the circle view no touch handler is installed.
        if (ivPickCircle == null) {
            return;
        }
        // The pick layer over the preview takes the finger: a touch or a drag anywhere on it.
        rlPickColor.setOnTouchListener(new View.OnTouchListener() {
            int downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int moveX = (int) motionEvent.getX();
                int moveY = (int) motionEvent.getY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = moveX;
                        downY = moveY;
                        // A touch puts the circle there, as a drag does.
                    case MotionEvent.ACTION_MOVE:
                        // Keeps the circle's centre under the finger: the touch on the layer minus
                        // half the size. E.g. touch 230, width 60 gives 200; GBData receives that
                        // corner position.
                        int x = moveX - ivPickCircle.getWidth() / 2;
                        int y = moveY - ivPickCircle.getHeight() / 2;
                        ivPickCircle.setX(x);
                        ivPickCircle.setY(y);
                        GBData.setPoint(x, y);
                        break;
                }
                // Every touch is consumed, so nothing under the pick layer receives it while
                // picking.
                return true;
            }
        });
    }

    /**
     * Wires the editor layout: its scrolls seek through onTimelineSeek, its vertical tool scroll
     * moves the strip above via scrollContentTo, keyframe events go to keyFrameCallback, and its
     * tool visibility changes show or hide the matching strip labels.
     */
    private void setupTimelineListeners() {
        ObservableScrollView observableScrollView = timelineItemView.getObservableScrollView();
        mTimeLineEditorLayout.setSecondScrollView(observableScrollView);
        mTimeLineEditorLayout.addScrollListener((position, left) -> onTimelineSeek(observableScrollView, position, left));
        mTimeLineEditorLayout.setOnInternalScrollChangeListener(this::scrollContentTo);
        mTimeLineEditorLayout.setKeyFrameCallback(keyFrameCallback);
        mTimeLineEditorLayout.setOnEditToolItemChangeListener(new TimelineEditorLayout.ToolItemChangeListener() {
            @Override
            public void onEffectsChanged(boolean hidden) {
                nsViewAbove.findViewById(R.id.tv_effects).setVisibility(hidden ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onMusicChanged(boolean hidden) {
                nsViewAbove.findViewById(R.id.tv_music).setVisibility(hidden ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTextChanged(boolean hidden) {
                nsViewAbove.findViewById(R.id.tv_txt).setVisibility(hidden ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onStickerChanged(boolean hidden) {
                nsViewAbove.findViewById(R.id.tv_ticker).setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        });
        // Any touch marks the presenter as being edited. A single tap on the main video menu
        // clears the selection and returns to the root menu, unless a mask rectangle is on screen;
        // returning false leaves the touch to the layout.
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (editor != null) {
                    editor.setEditorFlag(true);
                }
                if (gestureDetector == null) {
                    // The detector is built on the first touch and reused.
                    gestureDetector = new GestureDetector(VEditorActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            if (findViewById(R.id.id_mask_rect) != null) {
                                return true;
                            }
                            if (EditMenuManager.getInstance().isVideoMain()) {
                                VEditorActivity.this.getBusRegistrar().post(SelectedAsset.createEmpty());
                                EditMenuManager.getInstance().popToRoot();
                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        mTimeLineEditorLayout.setOnVolumeClick(new TimelineEditorLayout.VolumeClickListener() {
            @Override
            public boolean isMuted() {
                // Muted means every main asset is silent; toggling sets all of them to the
                // opposite state.
                return composition != null && composition.isAllMainAssetSilence();
            }

            @Override
            public void toggleVolume() {
                try {
                    if (composition != null) {
                        boolean currentIsSilence = composition.isAllMainAssetSilence();
                        ((EditorTimelinePresenter)editor).getTimelineController().setAllMuted(!currentIsSilence);
                    }
                } catch (Exception e) {
                    Logger.error(tag, e);
                }
            }
        });
        mTimeLineEditorLayout.setOnEditToolClick(this::onEditToolSelected);
        mTimeLineEditorLayout.setOnTailViewClick(this::onTailClick);
        // Same tap rule for the tool row, without the mask check.
        mTimeLineEditorLayout.getEditToolsView().setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(VEditorActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            if (EditMenuManager.getInstance().isVideoMain()) {
                                VEditorActivity.this.getBusRegistrar().post(SelectedAsset.createEmpty());
                                EditMenuManager.getInstance().popToRoot();
                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    private void onEditToolSelected(int index) {
        // The selection is cleared before the tool opens so the tool starts with nothing selected.
        getBusRegistrar().post(SelectedAsset.createEmpty());
        mTimeLineEditorLayout.showProgressPoint();
        onToolSelected(index);
    }

    private void onTailClick(View view) {
        // Request code 10084 comes back to onActivityResult, where result 1014 inserts the chosen
        // tail and 1015 only reconnects the preview.
        ARouter.getInstance().build("/ui/edit/TailTemplateActivity").navigation(this, 10084);
    }

    private void scrollContentTo(int y) {
        // Only the vertical position is synced; x stays 0.
        nsViewAbove.scrollTo(0, y);
    }

    /**
     * Called for each editor layout scroll with the time and pixel offset. The lanes follow unless
     * a finger is moving them. When paused the presenter seeks to the time; when playing, the
     * labels are updated and a plain seek keeps the preview in step.
     */
    private void onTimelineSeek(ObservableScrollView anotherScrollView, long position, int left) {
        // 联动滚动游标
        updateNavVisibility();
        refreshSelection();
        if (editor != null) {
            updateDragParentVisibility();
            if (anotherScrollView != null && !anotherScrollView.isTouchMoving()) {
                anotherScrollView.scrollTo(left, 0);
            }
            // 同步预览界面
            if (!editor.isPlaying()) { // 不要在播放的时候刷新时间轴位置
                editor.seekToTime(position);
            } else {
                tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(position / 1000));
                tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
                //实时刷新
                editor.seekTo(position, 0);
            }
            // After the seek: the shortcut bar's enables read the playhead's new place.
            editor.updateSelectionState();
        }
    }

    private void onTimelineScrolled(ObservableScrollView view, int x, int y, int oldX, int oldY) {
        // A finger dragging the lanes while paused marks the presenter as edited and shows the
        // play icon.
        if (mTimeLineEditorLayout != null && view.isTouchMoving() && !editor.isPlaying()) {
            editor.setEditorFlag(true);
            if (ivVideoPlay != null)
                ivVideoPlay.setImageResource(R.drawable.icon_video_play);
        }
        // A touched or flinging editor layout is driving the scroll, so it is not scrolled back;
        // only the selection refreshes. Nor does a scroll of the lanes that no finger or fling
        // made (their layout clamping it when a clip's selection shows them empty) move it.
        if (mTimeLineEditorLayout == null || mTimeLineEditorLayout.isTouchMoving() || mTimeLineEditorLayout.isScrolling()
                || !view.isTouchMoving() && !view.isScrolling()) {
            refreshSelection();
            return;
        }
        // Only a lane scroll made by finger or fling reaches here, moving the editor layout to the
        // same x.
        mTimeLineEditorLayout.scrollTo(x, 0);
    }

    /**
     * Consumes every touch on the preview container. On lift or cancel, a selected asset outside
     * crop mode gets its drag frame back and the crop view hidden, then music is reset; with an
     * asset selected and a mask rectangle on screen it returns before either.
     */
    private boolean onMainVideoTouch(View v, MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (editor != null && !cropping && editor.getSelectedAsset() != null) {
                    if (findViewById(R.id.id_mask_rect) != null) {
                        return true;
                    }
                    rlDragParent.setVisibility(View.VISIBLE);
                    cropView.setVisibility(View.GONE);
                }

                if (editor != null) {
                    editor.resetMusic();
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error(tag, e);
            return true;
        }
    }

    private void onToolScrolled(NestedScrollView view, int x, int y, int oldX, int oldY) {
        // Mirrors the strip's vertical scroll onto the editor layout's tools.
        mTimeLineEditorLayout.scrollToolsTo(y);
    }

    // 按工具栏中的位置映射到功能序号
    private void onToolItemClick(View view) {
        // Rapid repeat taps are dropped.
        if (ClickDebounceUtil.isFastClick()) {
            return;
        }
        int index = -1;
        // Positions 0 to 3 map to functions 4, 3, 8 and 25, matching the ids onToolSelected
        // handles. Any other position passes -1.
        switch ((Integer) view.getTag()) {
            case 0:
                index = 4;
                break;
            case 1:
                index = 3;
                break;
            case 2:
                index = 8;
                break;
            case 3:
                index = 25;
                break;
        }
        // The function goes straight to the presenter, so unlike onToolSelected the centre lanes
        // are not switched here.
        if (editor != null) {
            editor.activateFunctionIndex(index);
        }
    }

    /**
     * Shows the drag frame only while the playhead is inside the selected asset's timeline range.
     * It leaves the frame as is while cropping, with no draggable selected asset, or when a mask
     * rectangle is on screen.
     */
    private void updateDragParentVisibility() {
        try {
            if (cropping) {
                return;
            }
            if (editor.getSelectedAsset() == null) {
                return;
            }
            if (!editor.getSelectedAsset().isDraggableSelected()) {
                return;
            }
            TimeRange timeRange = new TimeRange();
            int effectIndex = 0;
            if (editor.getSelectedAsset() != null) {
                timeRange = ((EditorTimelinePresenter) editor).getTimelineController().getAssetTimeRange(editor.getSelectedAsset());
            } else if (editor.getSelectedText() != null) {
                timeRange = ((EditorTimelinePresenter) editor).getTimelineController().getTextTimeRange(editor.getSelectedText());
            } else if (editor.getEffects() != null) {
                timeRange = editor.getEffects().getRange();
                effectIndex = 1;
            }

            long start = timeRange.getStartTimeL();
            long end = timeRange.getEndTimeL();
            long currentTime = editor.getCurrentTime();
            View editFrameView = findViewById(R.id.id_mask_rect);
            if (editFrameView != null) {
                return;
            }
            // E.g. a range from 2,000,000 to 5,000,000 with the playhead at 3,000,000 shows the
            // frame; at 6,000,000 it hides.
            boolean visible = TimeRange.fromMicrosecond(start, end - start).contains(currentTime);
            if (effectIndex == 0) {
                if (visible) {
                    rlDragParent.setVisibility(View.VISIBLE);
                } else {
                    rlDragParent.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void onPreviewClick(View view) {
        // Ignored while a mask rectangle shows; otherwise posts a selection with no asset,
        // clearing the current one.
        if (findViewById(R.id.id_mask_rect) != null) {
            return;
        }
        getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
    }

    private void openPreview(boolean playing) {
        // Passes the template file, landscape when the ratio exceeds 1 (e.g. 16:9 is about 1.78),
        // whether playback was running and the current time; request 10085 reconnects the preview
        // on return.
        ARouter.getInstance().build("/ui/home/PreviewActivity").withString("type_template_file", templateFile)
                .withBoolean("type_orientation_landscape", composition.customRatio > 1.0)
                .withBoolean("type_is_playing", playing)
                .withLong("type_is_current_time", editor.getCurrentTime())
                .navigation(this, 10085);
    }

    @Override
    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onViewClick(View v) {
        // Clicks blocked by ClickDebounceUtil are dropped before any branch runs.
        if (ClickDebounceUtil.isFastClick()) {
            return;
        }
        try {
            switch (v.getId()) {
                // Asks the presenter to apply the opposite fit state; the state and icon flip only
                // when it applied. A main-track selection then shows the apply-to-all button,
                // hidden again after 3000 ms.
                case R.id.ll_scale:
                    if (editor != null) {
                        boolean applied = editor.applyFullScreenToAll(false, !scaleExpanded);
                        if (applied) {
                            scaleExpanded = !scaleExpanded;
                            ivScale.setRotation(scaleExpanded ? 0 : 90);
                        }
                        refreshSelection();
                        if (editor.getSelectedAsset() != null && composition.getAssets().contains(editor.getSelectedAsset())) {
                            llScaleAll.setVisibility(View.VISIBLE);
                            MainHandler.getInstance().postOnMainDelayed(this::hideScaleAll, 3000);
                        }
                    }
                    break;
                case R.id.ll_scale_all:
                    llScaleAll.setVisibility(View.GONE);
                    // Applies the current fit state to all clips and hides the button at once.
                    editor.applyFullScreenToAll(true, scaleExpanded);
                    refreshSelection();
                    showToast("已应用至全部");
                    break;
                case R.id.iv_video_play:
                    if (editor != null)
                        editor.togglePlayback();
                    break;
                case R.id.ll_resolution:
                    if (vResolution != null) {
                        if (editor != null && editor.getTimeline() != null)
                        vResolution.togglePanel(editor.getTimeline());
                    }
                    break;
                case R.id.btn_output:
                    onExportClicked();
                    break;
                case R.id.iv_recallPre:
                    if (editor != null)
                        editor.initUndoButtons(ivRecallPre, ivRecallNext);
                    break;
                case R.id.iv_recallNext:
                    if (editor != null)
                        editor.initRedoButtons(ivRecallPre, ivRecallNext);
                    break;
                case R.id.iv_preview:
                    // The thumbnail is saved first and the preview opens from its callback,
                    // carrying whether the engine state was 3 when tapped.
                    boolean wasPlaying = editor.getEngineState() == 3;
                    saveThumbnail(() -> openPreview(wasPlaying));
                    break;
                case R.id.iv_add:
                    if (editor != null)
                        editor.pausePlaybackIfPlaying();
                    // The picker hands back only what is picked now; each is inserted beside the
                    // clips.
                    ScreenUtils.openAllPickerSelectedWithPermission(VEditorActivity.this, new ArrayList<>(), new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(List<LocalMedia> result) {
                            try {
                                // 添加成功选择的媒体资源
                                ArrayList<LocalMedia.DeliveryModel> pendingMedia = new ArrayList<>();
                                for (LocalMedia item : result) {
                                    pendingMedia.add(new LocalMedia.DeliveryModel(item.getLocalPath(), item.getRealPath()));
                                }

                                if (editor != null) {
                                    // The index is that of the clip under the playhead when the
                                    // playhead is at or past the clip's middle, and one less
                                    // before it: e.g. clip 2 spanning 10 to 20 with the playhead
                                    // at 12 gives 1, at 16 gives 2. With no clip there the last
                                    // asset's index is used, and an empty project passes -1.
                                    boolean middle = true;
                                    long current = editor.getCurrentTime();
                                    NvsClip clip = editor.getVideoTrack().getClipByTimelinePosition(current);
                                    int index = 0;
                                    if (clip != null) {
                                        index = clip.getIndex();
                                        long range = clip.getOutPoint() - clip.getInPoint();
                                        middle = current - clip.getInPoint() >= range / 2;
                                        // 把素材添加到左侧媒体资源列表对应的位置
                                        if (!middle) {
                                            index -= 1;
                                        }
                                    } else {
                                        if (composition.getAssets().size() > 0) {
                                            index = composition.getAssets().size() - 1;
                                        }
                                    }
                                    // 判断 index，删除 composition asset = 0 的情况。
                                    if (composition.getAssets().size() == 0) {
                                        index = -1;
                                    }
                                    editor.onMediaPicked(index, pendingMedia, true);
                                    tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor.getTimelineDuration() / 1000));
                                    // The total time is refreshed and the composition re-posted so
                                    // listeners see the new assets.
                                    getBusRegistrar().post(new ResetCompositionEvent(composition));
                                }
                            } catch (Exception e) {
                                Logger.error(tag, e);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    break;
                case R.id.iv_key_frame:
                    if (editor != null) {
                        // Adds keyframes at the playhead when none is highlighted, otherwise
                        // removes the highlighted one, then refreshes the selection.
                        if (selectedKeyframe == null) {
                            editor.addKeyframesAtPlayhead();
                        } else {
                            editor.removeKeyframe(selectedKeyframe);
                        }
                        refreshSelection();
                    }
                    break;
                case R.id.btn_test_shader:
                    new ExitInputDialog(this, new ExitInputDialog.InputCallback() {
                        @Override
                        public void sure(String input) {
                            if (editor != null) {
                                NvsVideoTrack track = editor.getVideoTrack();
                                TextureFilter textureFilter = new TextureFilter(input);
                                // The typed shader becomes a custom effect over the whole track,
                                // from 0 to its duration.
                                NvsTrackVideoFx trackVideoFx = track.addCustomTrackVideoFx(0, track.getDuration(), textureFilter);
                                testShaderFxs.add(trackVideoFx);
                                showToast("测试特效添加成功");
                            }
                        }

                        @Override
                        public void cancel() {

                        }
                    }, ExitInputDialog.DialogMode.INPUT, false)
                            .setSureText("确认")
                            .setTitleCaption("添加特效")
                            .setContentHint("请输入Shader")
                            .show();
                    break;
                case R.id.clear_test_shader:
                    // Nothing to clear returns before touching the track.
                    if (testShaderFxs.isEmpty()) {
                        return;
                    }
                    if (editor != null) {
                        NvsVideoTrack track = editor.getVideoTrack();
                        for (NvsTrackVideoFx fx : testShaderFxs) {
                            track.removeTrackVideoFx(fx);
                        }
                        testShaderFxs.clear();
                        showToast("测试特效清理完成");
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    private void showVipTopTips() {
        showVipPurchase("VipTopTips");
    }

    /**
     * Non-VIP users see the tips only when the project needs VIP and tips are enabled; if tips are
     * disabled, the current visibility is left as is. VIP users, or no project, hide it. The
     * purchase callback is set on every call.
     */
    private void refreshVipTips() {
        if (!UserSession.getInstance().isVip()) {
            if (composition != null) {
                if (!composition.needVip()) {
                    vipTipsView.setVisibility(View.GONE);
                } else {
                    if (userManager.isVipTipsEnabled()) {
                        vipTipsView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                vipTipsView.setVisibility(View.GONE);
            }
        } else {
            vipTipsView.setVisibility(View.GONE);
        }
        vipTipsView.setCallback(this::showVipTopTips);

    }

    private void hideScaleAll() {
        llScaleAll.setVisibility(View.GONE);
    }

    /**
     * Highlight stores the keyframe, shares it with the editor context and swaps the button
     * between add and remove icons; a seek stores it and moves the timeline to its time.
     */
    private final KeyFrameView.KeyFrameCallback keyFrameCallback = new KeyFrameView.KeyFrameCallback() {
        @Override
        public void onKeyframeHighlighted(Keyframe keyframe) {
            selectedKeyframe = keyframe;
            if (editorContext != null) {
                editorContext.setSelectedKeyframe(keyframe);
            }
            if (ivKeyFrame != null) {
                ivKeyFrame.setImageResource(selectedKeyframe == null ? R.drawable.ic_add_keyframe : R.drawable.ic_remove_keyframe);
            }
        }

        @Override
        public void onKeyframeSeek(long timeToSeek, Keyframe keyframe) {
            selectedKeyframe = keyframe;
            if (editor != null) {
                editor.seekTimeline(timeToSeek, 0, true);
            }
        }
    };

    /**
     * Closes the resolution panel first. Projects needing VIP are blocked for non-VIP users with a
     * toast and the purchase screen; otherwise exportVideo runs with the export ad id and hands
     * the chosen path to startExportTask.
     */
    private void onExportClicked() {
        if (vResolution.getVisibility() == View.VISIBLE) {
            vResolution.setVisibility(View.GONE);
        }
        //不免费，未开通Vip
        if (composition != null && composition.needVip() && !UserSession.getInstance().isVip()) {
            showToast("您使用了需要VIP才能导出的功能，需要先升级VIP");
            showVipPurchase("视频剪辑导出");
        } else {
            exportVideo(getResources().getString(R.string.tt_ad_codeId_export), s -> {
                startExportTask(s);
            });
        }
    }

    private void startExportTask(String path) {
        showToast("开始导出");
        if (editor != null) {
            // Export goes through the presenter's exportCover with the given path.
            editor.exportCover(path);
        }
    }

    /**
     * Disabled buttons are drawn at half opacity; each view is skipped if not bound.
     */
    private void updateRecallButtons(boolean enablePre, boolean enableNext) {
        if (ivRecallPre != null) {
            ivRecallPre.setEnabled(enablePre);
            ivRecallPre.setAlpha(enablePre ? 1.0f : 0.5f);
        }
        if (ivRecallNext != null) {
            ivRecallNext.setEnabled(enableNext);
            ivRecallNext.setAlpha(enableNext ? 1.0f : 0.5f);
        }
    }

    private void onCloseClicked(View view) {
        // Closing saves the draft just as back does on the main view.
        saveDraftOnBack();
    }
}
