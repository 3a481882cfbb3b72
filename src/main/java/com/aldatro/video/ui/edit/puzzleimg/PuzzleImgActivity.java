/*
 * Hosts the image-puzzle editor: it binds views, links the timeline layout and the item scroll
 * view so each follows the other's scroll, and builds the action menu before any presenter exists.
 * The template composition is built on a background executor with a placeholder asset appended,
 * then posted to handler. There its assets are converted by KeyframeConvertManager, and only after
 * rlVideo is first laid out does setupCanvasLayout size the canvas and create the
 * TimelinePuzzlePresenter held in editContext. Until then editContext is null, so most handlers
 * check it first. SelectedAsset events from the bus drive the drag overlay, the menu's enabled
 * states and the overlay lock.
 */
package com.aldatro.video.ui.edit.puzzleimg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.ParamsSettingBean;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.edit.data.GBData;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.timeline.TimelineItemView;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.edit.view.VipTipView;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsStreamingContext;

import app.editor.overlay.PuzzleImgSelectHandler;
import app.editor.overlay.TimelinePuzzlePresenter;
import app.editor2.CompositionHistory;
import app.editor2.EditorCleaner;
import app.editor2.KeyframeConvertManager;
import app.editor2.TimeRangeUtil;
import app.editor2.ViewUtils;
import app.editor3.PuzzleImgRepository;
import app.effect.PagEglRenderer;

import util.ClickDebounceUtil;

import app.file.FileUtil;

import java.io.File;

import log.Logger;

import music.MusicLinkHelper;

import config.ConfigManager;

import util.KeyboardUtils;
import util.StatusBarUtils;
import util.StoragePaths;
import util.UserSession;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import media.MediaFileUtils;

import display.DensityUtils;

import playback.PlaybackListener;

import editor.EditorContext;

/**
 * Editor activity for the image-puzzle template.
 * Uses TimelinePuzzlePresenter as the presenter.
 */
@SuppressLint("NonConstantResourceId")
@Route(path = "/ui/edit/ActivityPuzzleImg")
public class PuzzleImgActivity extends BasePuzzleImgActivity<TimelinePuzzlePresenter> {

    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.ll_resolution)
    LinearLayout llResolution;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.v_resolution)
    ResolutionView vResolution;
    @BindView(R.id.tv_resolution)
    TextView tvResolution;
    @BindView(R.id.iv_resolution)
    ImageView ivResolution;
    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    @BindView(R.id.vipTipsView)
    VipTipView vipTipsView;
    @BindView(R.id.mPreviewView)
    View mPreviewView;
    @BindView(R.id.menuView)
    RecyclerView menuRV;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.rl_item_view)
    RelativeLayout rlItemView;

    /**
     * Set in initViews from mTimeLineEditorLayout and dereferenced without a null check in
     * initLoading, initTimelineListeners, setScrollEnabled and updateTimelineLength, so initViews
     * must run before any of them.
     */
    private TimelineItemView timelineItemView;

    private RecyclerAdapter<VevEditorBean> menuAdapter;

    @Autowired(name = "type_radio")
    public String typeRadio;
    @Autowired(name = "type_template_file")
    public String templateFilePath = "";
    /**
     * The -1 default means no initial action; setupCanvasLayout dispatches this value only when it
     * is greater than 0.
     */
    @Autowired(name = "tools_init_selected")
    public int initialSelectedAction = -1;

    /** While set, the drag overlay's visibility is not changed; cleared on every selection. */
    private boolean dragVisibilityLocked = false;

    /**
     * Updated by KeyBoardEvent; while false, isTouchOutsideEditText reports false instead of
     * asking the base class.
     */
    private boolean keyboardNeedHide = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initLoading() {
        super.initLoading();

        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);
        // Sets the editor type in CompositionHistory before setupCanvasLayout registers this
        // composition there.
        CompositionHistory.Companion.setCurrentType(5);

        // initViews also assigns an ivClose listener; whichever runs later decides whether close
        // always shows the exit dialog (onCloseClick) or first goes through handleBack's checks.
        ivClose.setOnClickListener(this::onCloseClick);

        initTimelineListeners();

        // Initialize menu
        initMenu();

        // The scroll view must already be set up, since getScrollView is read after initViews has
        // fetched timelineItemView.
        View scrollView = timelineItemView.getScrollView();
        if (scrollView != null) {
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                // Tracks whether the current gesture has moved far enough to count as a drag
                // rather than a tap; reset on each ACTION_DOWN.
                boolean moveDistance = false;
                private float downX = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            moveDistance = false;
                            downX = event.getRawX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float distance = Math.abs(event.getRawX() - downX);
                            // Only horizontal travel counts: down at rawX 100 and a move to 108
                            // gives 8, still a tap; a move to 115 gives 15 and marks a drag.
                            if (distance > 10f) {
                                moveDistance = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Each release turns item scrolling back on.
                            setScrollEnabled(true);
                            // A release without a drag clears the selection and pops the menu, but
                            // only if the menu reports a current selection.
                            if (!moveDistance) {
                                if (EditMenuManager.getInstance().isCurrentSelected()) {
                                    getBusRegistrar().post(SelectedAsset.createEmpty());
                                    EditMenuManager.getInstance().goBack();
                                }
                            }
                            break;
                    }
                    // Returning false leaves the event to the scroll view, so scrolling still
                    // works.
                    return false;
                }
            });
        }

        // Keep the timeline layout scrolled together with the item scroll view
        ObservableScrollView ObservableScrollView = timelineItemView.getObservableScrollView();
        if (ObservableScrollView != null) {
            // This links the item scroll view to the timeline layout; initTimelineListeners sets
            // the reverse link.
            ObservableScrollView.setSecondScrollView(mTimeLineEditorLayout);
            ObservableScrollView.setCanScroll(true);
            ObservableScrollView.setScrollViewListener(this::onScrollChanged);
        }

        // onMainVideoTouch consumes every touch on the main video area.
        rlMainVideo.setOnTouchListener(this::onMainVideoTouch);

        // Load template composition and create timeline
        startLoadingAsync();
    }

    @Override
    public void initViews(View... view) {
        super.initViews(view);
        hideTitleBar(false);
        StatusBarUtils.setLightMode(false, PuzzleImgActivity.this);

        // Get timeline item view
        timelineItemView = mTimeLineEditorLayout.getTimelineItemView();

        // Preview click to deselect
        mPreviewView.setOnClickListener(this::onPreviewClick);
        // The clear color (20, 20, 22) matches the "#ff141416" background given to the composition
        // in prepareComposition.
        liveWindow.setOpaque(false);
        liveWindow.setBackgroundColor(20f / 255f, 20f / 255f, 22f / 255f);
        dragLayout.setCanMove(false);
        JFTBaseApplication.instance.getStorage().prepareResources(this, null);
        bindTouchListeners(rlVideo);

        // 1080P is the label when params are null or compileVideoRes matches none of the listed
        // values. For example, 1280 becomes "720P".
        String resolutionStr = "1080P";
        ParamsSettingBean params = UserSession.getInstance().getParams();
        if (params != null) {
            switch (params.compileVideoRes) {
                case 960:
                    resolutionStr = "480P";
                    break;
                case 1280:
                    resolutionStr = "720P";
                    break;
                case 1920:
                    resolutionStr = "1080P";
                    break;
                case 4096:
                    resolutionStr = "2k/4k";
                    break;
            }
        }
        if (tvResolution != null) tvResolution.setText(resolutionStr);

        // The panel reports changes back here. An fps change goes into the composition for export
        // and refreshes the item views; show and hide only flip the arrow icon.
        vResolution.setISelectedCallback(new ResolutionView.PanelCallback() {
            @Override
            public void onResolutionChanged(String resolutionStr) {
                if (tvResolution != null) tvResolution.setText(resolutionStr);
            }

            @Override
            public void onFpsChanged(int fps) {
                if (composition != null) composition.setCompileFPS(fps);
                if (editContext != null) editContext.refreshItemViews();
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

        ivClose.setOnClickListener(this::onBackClick);
    }

    // ==================== Timeline listener initialization ====================

    private void initTimelineListeners() {
        ObservableScrollView observableScrollView = timelineItemView.getObservableScrollView();
        mTimeLineEditorLayout.setSecondScrollView(observableScrollView);
        mTimeLineEditorLayout.addScrollListener(
                (time, scrollX) -> onTimelineScroll(observableScrollView, time, scrollX));

        // A single tap on the timeline outside the selected clip's layer clears the selection
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the timeline marks the editor flag, before the gesture detector
                // sees the event.
                if (editContext != null) {
                    editContext.setEditorFlag(true);
                }
                // The detector is created on the first touch and reused for later ones.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(PuzzleImgActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // While the mask-rect view is attached, taps are consumed and the
                            // selection is left alone.
                            if (findViewById(R.id.id_mask_rect) != null) {
                                return true;
                            }
                            if (editContext == null) {
                                return super.onSingleTapUp(e);
                            }
                            MediaAsset selectedAsset =
                                    editContext.getSelectedAsset();
                            // The selection is cleared only when the selected asset has no layer
                            // composition in the timeline controller.
                            if (selectedAsset != null
                                    && editContext.getTimelineController().findLayerComposition(selectedAsset) == null) {
                                getBusRegistrar().post(SelectedAsset.createEmpty());
                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(event);
                // Returning false lets the timeline layout keep handling the touch for scrolling.
                return false;
            }
        });
    }

    /**
     * refreshCurrentAsset runs even before the presenter exists. The item view is scrolled only
     * when it is not scrolling itself, so the two views do not drive each other in a loop. While
     * playing, the time is applied as a seek; when stopped, as a position change.
     */
    private void onTimelineScroll(ObservableScrollView ObservableScrollView, long time, int scrollX) {
        refreshCurrentAsset();
        if (editContext == null) return;
        if (ObservableScrollView != null && !ObservableScrollView.isScrolling()) {
            ObservableScrollView.scrollTo(scrollX, 0);
        }
        if (!editContext.isPlaying()) {
            editContext.onTimelinePositionChanged(time);
        } else {
            editContext.seekTo(time, 0);
        }
    }

    /** Keeps the timeline layout scrolled together with the item scroll view. */
    private void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
        // The editor flag is set only for a user drag on the item view while playback is stopped.
        if (mTimeLineEditorLayout != null && editContext != null && scrollView.isTouchMoving() && !editContext.isPlaying()) {
            editContext.setEditorFlag(true);
        }
        // The timeline layout follows the item view unless it is scrolling or jumping on its own;
        // in that case only the current asset is refreshed.
        if (mTimeLineEditorLayout != null && !mTimeLineEditorLayout.isScrolling() && !mTimeLineEditorLayout.isJumpTo()) {
            mTimeLineEditorLayout.scrollTo(l, 0);
        } else {
            refreshCurrentAsset();
        }
    }

    public void setScrollEnabled(boolean enabled) {
        if (timelineItemView.getObservableScrollView() != null) {
            timelineItemView.getObservableScrollView().setCanScroll(enabled);
        }
    }

    // ==================== Resolution ====================

    private void onResolutionClick() {
        // The panel needs the presenter's timeline, so clicks before setupCanvasLayout has run do
        // nothing.
        if (vResolution == null || editContext == null) return;
        if (editContext.getTimeline() == null) return;
        vResolution.togglePanel(editContext.getTimeline());
    }

    private boolean onMainVideoTouch(View v, MotionEvent event) {
        try {
            int action = event.getAction();
            // On release or cancel the drag overlay is shown again if something is selected, the
            // overlay is not locked and no mask rect is attached. It is never hidden here.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (editContext != null && !dragVisibilityLocked) {
                    if (editContext.getSelectedAsset() != null) {
                        if (findViewById(R.id.id_mask_rect) == null) {
                            rlDragParent.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
        return true;
    }

    /**
     * Rows come from VevEditBean.getImgPuzzle. convert recomputes each row's enabled state on
     * every bind, which is why selection changes call notifyDataSetChanged.
     */
    private void initMenu() {
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRV.setLayoutManager(layout);
        menuAdapter = new RecyclerAdapter<VevEditorBean>(this, VevEditBean.getInstance().getImgPuzzle(this), new int[]{R.layout.item_action}) {
            @Override
            protected void convert(ViewHolder holder, VevEditorBean item) {
                TextView tvAction = holder.getView(R.id.tv_action);
                tvAction.setText(item.getName());

                boolean enabled = isMenuItemEnabled(item);
                tvAction.setTextColor(getResources().getColor(enabled ? R.color.white : R.color.color_white_60));

                ImageView ivActionIcon = holder.getView(R.id.iv_action_icon);
                KeyboardUtils.tintImage(PuzzleImgActivity.this, ivActionIcon, item.getResId(), enabled ? R.color.white : R.color.color_white_60);
                holder.getItemView().setEnabled(enabled);
                holder.getItemView().setOnClickListener(v -> onItemAction(item, v));
                ViewUtils.addClickEffect(holder.getItemView());
            }

            private void onItemAction(VevEditorBean data, View view) {
                try {
                    // Exceptions, including the NullPointerException from tapping before
                    // editContext exists, are logged by message only.
                    editContext.onActionClick(data.getType());
                } catch (Exception e) {
                    Logger.logMessage(tag, e.getMessage());
                }
            }
        };
        menuRV.setAdapter(menuAdapter);
    }

    /**
     * Determine whether a menu item should be enabled.
     * Without a selection, actions of types 6, 25 and 74 are disabled.
     */
    private boolean isMenuItemEnabled(VevEditorBean item) {
        // Before the presenter or its editor context exists, every item counts as enabled.
        if (editContext == null) return true;
        EditorContext editorContext = editContext.getEditorContext();
        if (editorContext == null) return true;
        if (editorContext.getSelected() != null) return true;

        int actionType = item.getType();
        // With nothing selected, an item of type 6 gives false and is drawn dimmed and disabled,
        // while type 7 stays enabled.
        return actionType != 6 && actionType != 25 && actionType != 74;
    }

    @Override
    public boolean isTouchOutsideEditText(View v, MotionEvent ev) {
        if (keyboardNeedHide) return super.isTouchOutsideEditText(v, ev);
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDestroy() {
        // The editor's process-wide singletons and the streaming context cache are released after
        // the presenter's bus listeners are removed.
        super.onDestroy();
        if (editContext != null) {
            editContext.unregisterBusListeners();
        }
        EditMenuManager.getInstance().reset();
        KeyframeConvertManager.getInstance().cancelAll();
        VideoThumbnailLoader.instance.clearAll();
        PagEglRenderer.getInstance().release();
        NvsStreamingContext.getInstance().clearCachedResources(false);
        EditorCleaner.getInstance().cleanUp();
        GBData.release();
    }

    /** Confirming the exit dialog deletes the template file and closes the editor. */
    private ExitInputDialog.InputCallback exitCallback = new ExitInputDialog.InputCallback() {
        @Override
        public void sure(String inputText) {
            FileUtil.deletePath(templateFilePath);
            PuzzleImgActivity.this.finish();
        }

        @Override
        public void cancel() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before ButterKnife.bind, which looks up each @BindView id in
        // it.
        setContentView(R.layout.activity_puzzle_img);
        ButterKnife.bind(this);

        loadRewardVideoIfEnabled(getResources().getString(R.string.tt_ad_codeId_export));

        onInitComplete();

        MusicLinkHelper.registerDialogCleanup(this);
        // Fetches puzzle data for the session's pending code; this does not wait for the
        // composition to load.
        PuzzleImgRepository.getInstance().downloadPuzzles(UserSession.getInstance().getPendingCode());
    }

    private void onPreviewClick(View view) {
        if (findViewById(R.id.id_mask_rect) != null) return;
        // A SelectedAsset with a null media asset goes through handEvent's SelectedAsset branch,
        // which deselects the media asset.
        getBusRegistrar().post(new SelectedAsset((MediaAsset) null));
    }

    private void onBackClick(View view) {
        handleBack();
    }

    /**
     * Leaves without asking when there is nothing to lose: no presenter yet, no
     * PuzzleImgSelectHandler, or no selected images. Only with selected images does the exit
     * dialog appear.
     */
    private void handleBack() {
        if (editContext == null) {
            finish();
            return;
        }
        PuzzleImgSelectHandler selectHandler =
                (PuzzleImgSelectHandler) editContext.findHandler(PuzzleImgSelectHandler.class);
        if (selectHandler == null) {
            finish();
            return;
        }
        if (!selectHandler.hasSelectedImages()) {
            finish();
            return;
        }
        showDialog(exitCallback);
    }

    private void onCloseClick(View v) {
        showDialog(exitCallback);
    }

    /**
     * Prepares the composition on a background executor.
     */
    private void startLoadingAsync() {
        // This runs off the main thread. composition is built there and only assigned to the
        // field in the handler post.
        JFTBaseApplication.instance.getExecutor().execute(() -> {
            prepareComposition();
        });
    }

    private void prepareComposition() {
        // The path returned by ensureTempDir replaces the field, so the exit dialog deletes this
        // path.
        templateFilePath = MediaFileUtils.ensureTempDir(templateFilePath);
        TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(templateFilePath);
        composition.setCustomRatio(1.0);
        // A factor of 0 or below falls back to 1.0, so a template with factor 0 gets scale 1.0
        // while one with 0.5 keeps 0.5.
        StoragePaths.scale = composition.pixelPerMicrosecondFactor <= 0
                ? 1.0f
              : composition.pixelPerMicrosecondFactor;
        boolean originalEmpty = composition.getAssets().isEmpty();
        String placeholderPath = KeyboardUtils.getPlaceholderPath(this);
        MediaAsset placeholder = new MediaAsset(placeholderPath, TimeRangeUtil.defaultTimeRange(placeholderPath), composition.editorDirectory);
        placeholder.getRange().setDuration(3.0);
        composition.getAssets().add(placeholder);
        // When the template had no assets, the ratio is derived from the placeholder's dimensions,
        // because it is then entry 0.
        if (originalEmpty && !composition.getAssets().isEmpty()) {
            composition.customRatio = composition.quality.applyRatio(composition.getAssets().get(0).getDimension());
        }

        MediaAssetsComposition.BackgroundEnv background = composition.getBackgroundEnv();
        // The background image is cleared and a solid color used instead, matching the live
        // window's clear color.
        background.imageLocalFilePath = "";
        background.color = "#ff141416";
        // Records the ratio after any placeholder-based change as the original ratio.
        composition.setOriginCustomRatio(composition.customRatio);

        // Conversion and view setup continue on handler's thread.
        handler.post(() -> {
            this.composition = composition;
            loadAssetsAfterSetup();
        });
    }

    /**
     * Converts the composition's assets, then sets up the editor.
     */
    private void loadAssetsAfterSetup() {
        // onEditReady runs from KeyframeConvertManager's completion callback, after all assets
        // have been converted.
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), ()->{
            onEditReady();
        });

    }

    private void onEditReady(){
        setupCanvasLayout();
        // Runs again now that composition is set, so the VIP tips reflect this composition's
        // needVip.
        onLoginSuccess();
    }


    /**
     * Waits for the first layout pass in which rlVideo has a nonzero width and height, then
     * removes itself, so the presenter is created once. Width comes from the screen and height
     * from rlVideo. The container is then resized to the canvas size and the composition migrated
     * to that width in dp.
     */
    public void setupCanvasLayout() {
        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onGlobalLayout() {
                // Ensure the view has gone through measurement
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    // Remove the listener to avoid invoking it repeatedly
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Size parentSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    Size videoSize = composition.getEditCanvasSize(parentSize.getWidth(), parentSize.getHeight());

                    final ViewGroup.LayoutParams layoutParams = rlVideo.getLayoutParams();
                    layoutParams.width = videoSize.getWidth();
                    layoutParams.height = videoSize.getHeight();
                    rlVideo.setLayoutParams(layoutParams);
                    composition.migrate(DensityUtils.pxToDp(JFTBaseApplication.instance, videoSize.getWidth()));

                    // Now that composition is migrated with correct canvas size, create the EditContext
                    EditorContext editorContext = new EditorContext(PuzzleImgActivity.this);
                    // From here on editContext is non-null, so the null-guarded handlers in this
                    // class start acting.
                    editContext = new TimelinePuzzlePresenter<>(
                            editorContext,
                            liveWindow, rlVideo, mTimeLineEditorLayout,
                            composition, parentSize, videoSize,
                            new PlaybackListener() {
                                @Override
                                public void onPlaybackStarted() {
                                    refreshCurrentAsset();
                                }
                                @Override
                                public void onDragVisibilityChanged() {
                                    updateDragVisibility();
                                }
                                @Override
                                public RelativeLayout getEditParent() {
                                    return rlEditParent;
                                }
                                @Override
                                public void onPlaybackProgress(long first, long second) {
                                }
                                @Override
                                public void onPlaybackStopped() {
                                }
                                @Override
                                public void onPlaybackRangeUpdated(long first, long second) {
                                }
                                @Override
                                public void onPlaybackFinished() {
                                }
                                @Override
                                public void onPlaybackPaused() {
                                }
                            });
                    EditMenuManager.getInstance().attachComposition(editorContext);
                    editContext.setLoopEnabled(false);
                    bindTransformCallbacks(editContext);
                    // Needs editContext's video track, so it has to come after the presenter is
                    // created.
                    updateTimelineLength();
                    if (vResolution != null) {
                        vResolution.setNvsTimeline(editContext.getTimeline());
                    }
                    // Posting this makes handEvent set the export button text from the presenter's
                    // handler state.
                    getBusRegistrar().post(new ExportVipCheckEvent());
                    CompositionHistory.Companion.getInstance().setCurrentComposition(composition);
                    File previewFile = new File(FileUtil.joinPaths(composition.editorDirectory, "composition.json"));
                    // A frame is captured only when the editor directory has no composition.json
                    // yet.
                    if (!previewFile.exists()) {
                        captureTimelineFrame(null);
                    }

                    if (initialSelectedAction > 0) {
                        editContext.onActionClick(initialSelectedAction);
                    }
                    mTimeLineEditorLayout.setCompositionType(2);
                    if (menuAdapter != null) {
                        // Redraws the menu so isMenuItemEnabled sees the new editor context.
                        menuAdapter.notifyDataSetChanged();
                    }
                    // Action 92 is dispatched on every setup, after any initial action.
                    editContext.onActionClick(92);
                }
            }
        });
        // Forces a layout pass so the global-layout listener fires even if the view is already
        // laid out.
        rlVideo.requestLayout(); // Force layout pass
    }

    /** Update timeline length */
    private void updateTimelineLength() {
        if (editContext == null || editContext.getVideoTrack() == null) return;
        // The track duration is scaled to pixels, then one screen width is added. For example, 500
        // px of duration on a 1080 px screen gives 1580.
        int newWidth = ScreenUtils.scaleToInt(editContext.getVideoTrack().getDuration(), this);
        newWidth += DensityUtils.getScreenWidth(this);
        timelineItemView.setItemWidth(newWidth);
    }

    @Override
    public void onLoginSuccess() {
        super.onLoginSuccess();
        // VIP users, and any state before the composition is set, hide the tips view, banner and
        // ad close button. Otherwise the tips view is shown only when the composition needs VIP.
        if (UserSession.getInstance().isVip() || composition == null) {
            vipTipsView.setVisibility(View.GONE);

            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
            View adClose = findViewById(R.id.iv_ad_close);
            if (adClose != null) adClose.setVisibility(View.GONE);
        } else {
            if (!composition.needVip()) {
                vipTipsView.setVisibility(View.GONE);
            } else {
                vipTipsView.setVisibility(View.VISIBLE);
            }
        }
        // The callback is set on every call, including the VIP branch.
        vipTipsView.setCallback(this::showVipTips);
    }

    private void showVipTips() {
        showVipPurchase("VipTopTips");
    }

    /**
     * Hides the banner and its close button.
     */
    @Override
    protected void onPaySuccessRefresh() {
        // After a purchase the banner and its close button are hidden, as for a VIP user in
        // onLoginSuccess.
        super.onPaySuccessRefresh();
        if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
        View adClose = findViewById(R.id.iv_ad_close);
        if (adClose != null) adClose.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handKeyBoardHideEvent(KeyBoardEvent event) {
        keyboardNeedHide = event.keyBoardNeedHide;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                // Every selection event clears the lock that updateDragVisibility and
                // onMainVideoTouch check.
                dragVisibilityLocked = false;

                // editContext is used without a null check. An event arriving before
                // setupCanvasLayout throws, and the catch at the end only logs it.
                this.editContext.getEditorContext().setSelectedAsset((SelectedAsset) event);
                MediaAsset selectedMediaAsset = ((SelectedAsset) event).selectedMediaAsset;
                VideoTextEntity videoTextEntity = ((SelectedAsset) event).entity;
                ConfigManager.getInstance().setCurrentAsset(null);

                boolean isMediaSelected = selectedMediaAsset != null;
                boolean isTextSelected = videoTextEntity != null;

                // If both the media asset and the text entity are null, the drag overlay is
                // hidden. Otherwise it is shown around whichever is set, with media taking
                // precedence.
                if (!isMediaSelected && !isTextSelected) {
                    rlDragParent.setVisibility(View.INVISIBLE);
                } else {
                    rlDragParent.setVisibility(View.VISIBLE);
                    if (isMediaSelected) {
                        refreshSelectionOverlay(selectedMediaAsset);
                    } else {
                        refreshSelectionOverlay(videoTextEntity);
                    }
                    editContext.refreshItemViews();
                }
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            } else if (event instanceof ExportVipCheckEvent) {
                // The button gets the VIP-prefixed label while the presenter reports an active
                // handler, and the plain label otherwise.
                if (this.editContext.isHandlerActive()) {
                    btnOutput.setText("VIP 导出");
                } else {
                    btnOutput.setText("导出");
                }
            } else if (event instanceof RefreshRectPositionEvent) {
                // Redraws the text overlay only when a text entity is selected.
                VideoTextEntity textEntity = editContext.getSelectedText();
                if (textEntity != null) {
                    refreshTextOverlay(textEntity);
                }
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    private void updateDragVisibility() {
        try {
            // Acts only when unlocked and paused, so playback never toggles the overlay here.
            if (dragVisibilityLocked) return;
            if (!editContext.isPaused()) {
                return;
            }
            TimeRange timeRange = new TimeRange();
            int assetType = 0; // 0 = asset or text, 1 = effect

            // The time range comes from the selected asset, else the selected text, else the
            // effects. An effects range sets assetType 1, which leaves visibility unchanged.
            if (editContext.getSelectedAsset() != null) {
                timeRange = editContext.getTimelineController().getAssetTimeRange(editContext.getSelectedAsset());
            } else if (editContext.getSelectedText() != null) {
                timeRange = editContext.getTimelineController().getTextTimeRange(editContext.getSelectedText());
            } else if (editContext.getEffects() != null) {
                timeRange = editContext.getEffects().getRange();
                assetType = 1;
            }

            long startTime = timeRange.getStartTimeL();
            long endTime = timeRange.getEndTimeL();
            long currentTime = editContext.getCurrentTime();

            // While a mask rect is attached the overlay is left as it is.
            if (findViewById(R.id.id_mask_rect) != null) return;
            // The range is rebuilt from start and length. For a selection spanning 1,000,000 to
            // 3,000,000 µs and a current time of 2,000,000, contains is true and the overlay is
            // shown.
            boolean isCurrentTime = TimeRange.fromMicrosecond(startTime, endTime - startTime).contains(currentTime);
            if (assetType == 0) {
                if (isCurrentTime) {
                    rlDragParent.setVisibility(View.VISIBLE);
                } else {
                    rlDragParent.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results to the presenter
        if (editContext != null) {
            // Results reach the presenter only after setupCanvasLayout has created it.
            editContext.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editContext != null) {
            // On each resume the presenter's editor is reset and the VIP and ad visibility are
            // rechecked.
            editContext.resetEditor();
        }
        onLoginSuccess();
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            if (editContext != null) {
                // Playback is paused before a frame is captured. Any failure in these steps, or in
                // super.onStop, is logged rather than thrown.
                editContext.pausePlaybackIfPlaying();
            }
            captureTimelineFrame(null);
        } catch (Exception e) {
            Logger.logException(tag, e);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on key-up and consumed, after a delayed dismiss of the loading
        // view is requested.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismissLoadingDelayed();
            handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @OnClick
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onViewClick(View view) {
        // While ClickDebounceUtil reports a fast click, output and resolution clicks are ignored.
        if (ClickDebounceUtil.isFastClick()) return;
        switch (view.getId()) {
            case R.id.btn_output:
                onOutputClick();
                break;
            case R.id.ll_resolution:
                onResolutionClick();
                break;
        }
    }

    /**
     * Hides an open resolution panel. The export of the timeline image with an empty argument
     * happens only once the presenter exists.
     */
    private void onOutputClick() {
        if (vResolution.getVisibility() == View.VISIBLE) {
            vResolution.setVisibility(View.GONE);
        }
        if (editContext != null) {
            editContext.exportTimelineImage("");
        }
    }
}
