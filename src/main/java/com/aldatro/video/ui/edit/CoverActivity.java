/*
 * Hosts the cover-editing screen. A template composition is loaded off the UI thread, its assets
 * are converted, and a CoverEditFragment is built once the video container has been laid out. The
 * user picks a cover either as a timeline frame or as an image. The timeline and two scroll views
 * mirror each other's positions, and SelectedAsset bus events drive the drag and crop overlays.
 * Finishing grabs a frame in the background and returns its path with result code 10132; deleting
 * returns an empty path. editor2 is null until setup completes, so handlers check it first.
 */
package com.aldatro.video.ui.edit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.view.ObservableScrollView;
import com.aldatro.video.ui.edit.view.ResolutionView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.VideoThumbnailLoader;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.dragview.CropView;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;

import display.DensityUtils;

import app.editor2.CompositionHistory;
import app.editor2.KeyframeConvertManager;

import editor.EditorContext;

import app.file.FileUtil;

import java.io.File;
import java.util.List;
import java.util.UUID;

import log.Logger;

import media.MediaFileUtils;

import app.editor.preview.CoverEditFragment;

import util2.StringUtils;

import util.MainHandler;
import util.StatusBarUtils;
import util.StoragePaths;
import util.TimeFormatUtils;

@Route(path = "/ui/edit/ActivityCoverEditor")
@SuppressLint("NonConstantResourceId")
public class CoverActivity extends BaseEditorActivity {
    @Autowired(name = "type_radio")
    public String typeRadio;
    @BindView(R.id.btn_output)
    TextView btnOutput;
    @BindView(R.id.banner_container)
    FrameLayout bannerContainer;
    @BindView(R.id.ll_center_item_music)
    LinearLayout llMusic;
    @BindView(R.id.ll_center_item_txt)
    LinearLayout llTxt;
    @BindView(R.id.ll_center_item_effect)
    LinearLayout llEffect;
    @BindView(R.id.ll_center_item_p_in_p)
    LinearLayout llPIp;
    @BindView(R.id.ll_center_item_shape)
    LinearLayout llShape;
    @BindView(R.id.ll_center_item_sticker)
    LinearLayout llSticker;
    @BindView(R.id.ll_center_item_mosaic)
    LinearLayout llMosaic;

    @BindView(R.id.iv_close)
    ImageView ivClose;
    @BindView(R.id.iv_image)
    ImageView ivCoverImage;
    @BindView(R.id.iv_recallPre)
    ImageView ivRecallPre;
    @BindView(R.id.iv_recallNext)
    ImageView ivRecallNext;
    @BindView(R.id.v_resolution)
    ResolutionView vResolution;

    @BindView(R.id.iv_pick_circle)
    ImageView ivPickCircle;
    @BindView(R.id.rl_pick_color)
    FrameLayout rlPickColor;
    @BindView(R.id.ll_bottom_action)
    LinearLayout llBottomAction;

    @BindView(R.id.mPreviewView)
    View mPreviewView;
    @BindView(R.id.btn_finish)
    View btnFinish;
    @BindView(R.id.btn_delete)
    View btnDelete;
    @BindView(R.id.rl_tip_layout)
    View rlTipLayout;
    @BindView(R.id.view_center_position)
    View viewCenterPosition;

    @BindView(R.id.tv_current_time)
    TextView tvCurrentTime;
    @BindView(R.id.tv_current_total)
    TextView tvCurrentTotal;
    @BindView(R.id.tv_oom_tips)
    TextView tvOOMTips;
    @BindView(R.id.iv_video_play)
    ImageView ivVideoPlay;

    @BindView(R.id.mTimeLineEditorLayout)
    TimelineEditorLayout mTimeLineEditorLayout;
    @BindView(R.id.rl_bottom_action)
    RecyclerView rlBottomAction;

    @BindView(R.id.rl_edit_parent)
    RelativeLayout rlEditParent;
    @BindView(R.id.rl_edit_parent2)
    RelativeLayout rlEditParent2;
    @BindView(R.id.rl_item_view)
    RelativeLayout rlItemView;
    @BindView(R.id.rl_video)
    RelativeLayout rlVideo;
    @BindView(R.id.rl_main_video)
    RelativeLayout rlMainVideo;
    @BindView(R.id.rg_function)
    RadioGroup rgFunction;
    @BindView(R.id.rl_content_items2)
    ObservableScrollView observableScrollViewItems;
    @BindView(R.id.mScrollView2)
    ScrollView mScrollView;
    @BindView(R.id.ns_view_above)
    NestedScrollView nsViewAbove;
    /**
     * Created only inside setupPreview's layout callback and then also assigned to the inherited
     * editor field. It stays null until that point, which is why the click, touch and lifecycle
     * handlers test it before use.
     */
    private CoverEditFragment<CoverEditFragment.CoverEditListener> editor2;

    /**
     * Filled from the type_template_file extra. The empty-string default means loadTemplate still
     * receives a non-null path when the extra is absent.
     */
    @Autowired(name = "type_template_file")
    public String templateFilePath = "";

    /**
     * setupPreview is passed as the completion callback, so the preview and editor are built only
     * after asset conversion finishes.
     */
    private void initEditor() {
        KeyframeConvertManager.getInstance().convertAssets(this, composition, composition.getAssets(), this::setupPreview);
    }

    /**
     * Runs on the application executor (see loadTemplateAsync). It builds the composition from the
     * template path and marks it as a cover composition before any editor exists.
     */
    private void loadTemplate() {
        composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(templateFilePath));
        composition.isCover = true;
        // A non-positive factor falls back to 1. For example, 0 or -3 gives scale 1, while 0.5
        // stays 0.5.
        StoragePaths.scale = composition.pixelPerMicrosecondFactor <= 0 ? 1 : composition.pixelPerMicrosecondFactor;
        if (composition.getAssets().isEmpty() && !composition.getAssets().isEmpty()) {
            composition.customRatio = composition.quality.applyRatio(composition.getAssets().get(0).getDimension());
        }
        composition.setOriginCustomRatio(composition.customRatio);
        // Prefers the untouched original cover when it exists on disk. For example,
        // ".../proj/coverImg.jpg" becomes ".../proj/assets/coverImg_origin.jpg"; if that file is
        // missing, the current cover asset is kept.
        if (composition.coverAsset != null) {
            String targetUrl = composition.getUrl(composition.coverAsset).replaceAll("coverImg.jpg", "assets/coverImg_origin.jpg");
            if (new File(targetUrl).exists()) {
                composition.coverAsset = new MediaAsset(targetUrl, new TimeRange(0, 0.1), composition.editorDirectory);
            }
        }

        // initEditor is posted to handler rather than called directly, so conversion starts from
        // the handler's thread instead of the executor thread.
        handler.post(() -> initEditor());
    }

    /**
     * The close button returns the existing cover without saving the composition.
     */
    private void onCloseClick(View view) {
        returnCoverResult();
    }

    /**
     * Called by the timeline layout on scroll. It hides the upper view, updates the drag overlay
     * for the new position, and refreshes both time labels. It copies the horizontal offset into
     * the items scroller only when that scroller is not itself scrolling, so the two do not bounce
     * positions back and forth. Both values are divided by 1000 before formatting; for example,
     * posInMs 65000 is passed as 65.
     */
    private void onTimelinePositionChanged(long posInMs, int totalPositionInPx) {
        nsViewAbove.setVisibility(View.GONE);
        if (editor2 != null) {
            updateDragVisibility();
            if (observableScrollViewItems != null && !observableScrollViewItems.isScrolling()) {
                observableScrollViewItems.smoothScrollTo(totalPositionInPx, 0);
            }
            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(posInMs / 1000));
            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(editor2.getTimelineDuration() / 1000));
            editor2.seekTo(posInMs, 0);
        }
    }

    private void scrollAboveTo(int y) {
        nsViewAbove.scrollTo(0, y);
    }

    /**
     * Counterpart of onTimelinePositionChanged for the items scroller. A user drag while paused
     * sets the editor flag and shows the play icon. The offset is copied to the timeline only when
     * the timeline is neither scrolling nor jumping, so neither view keeps re-triggering the
     * other.
     */
    private void onItemsScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (mTimeLineEditorLayout != null && editor2 != null && scrollView.isTouchMoving() && !editor2.isPlaying()) {
            editor2.setEditorFlag(true);
            if (ivVideoPlay != null) {
                ivVideoPlay.setImageResource(R.drawable.icon_video_play);
            }
        }
        if (mTimeLineEditorLayout != null && !mTimeLineEditorLayout.isScrolling() && !mTimeLineEditorLayout.isJumpTo()) {
            mTimeLineEditorLayout.smoothScrollTo(x, 0);
        }
    }

    /**
     * Vertical scrolling of the upper view is forwarded to the timeline's tool area so both stay
     * at the same y.
     */
    private void onAboveScrolled(NestedScrollView scrollView, int x, int y, int oldx, int oldy) {
        mTimeLineEditorLayout.scrollToolsTo(y);
    }

    /**
     * When a touch on the main video ends (UP or CANCEL), shows the drag overlay and hides the
     * crop view. This happens only if an asset is selected, dragging is not suppressed, and no
     * view with id id_mask_rect exists. Returning true for every event makes the main video
     * consume all its touches.
     */
    private boolean onMainVideoTouch(View view, MotionEvent event) {
        try {
            boolean self_scroll = (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && editor2 != null;
            if (self_scroll && !dragSuppressed && editor2.getSelectedAsset() != null && findViewById(R.id.id_mask_rect) == null) {
                rlDragParent.setVisibility(View.VISIBLE);
                cropView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
        return true;
    }

    /**
     * Posts a SelectedAsset carrying no media asset, which handEvent treats as an empty selection.
     * Nothing is posted while a mask rectangle view exists.
     */
    private void onPreviewClick(View view) {
        if (findViewById(R.id.id_mask_rect) != null) {
            return;
        }
        SelectedAsset selectedAsset = new SelectedAsset(((MediaAsset) null));
        getBusRegistrar().post(selectedAsset);
    }

    private void onFunctionChecked(RadioGroup group, int checkedId) {
        if (editor2 == null) {
            return;
        }
        applyFunctionMode(checkedId);
    }

    /**
     * Shows the drag overlay only while the play position lies within the selected asset's start
     * and end times, inclusive. For example, with range 2000–5000, position 6000 gives INVISIBLE
     * (layout space kept) and 3000 gives VISIBLE. Nothing changes when dragging is suppressed,
     * nothing is selected, or a mask rectangle view exists.
     */
    private void updateDragVisibility() {
        try {
            if (dragSuppressed) {
                return;
            }
            if (editor2 != null && editor2.getSelectedAsset() != null) {
                if (editor2.getSelectedAsset() == null) {
                    return;
                }
                final TimeRange range = editor2.getTimelineController().getAssetTimeRange(editor2.getSelectedAsset());
                long inPoint = range.getStartTimeL();
                long duration = range.getEndTimeL();
                long playPosition = editor2.getCurrentTime();
                if (findViewById(R.id.id_mask_rect) != null) {
                    return;
                }
                if (playPosition >= inPoint && playPosition <= duration) {
                    rlDragParent.setVisibility(View.VISIBLE);
                } else {
                    rlDragParent.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    /**
     * Returns the existing cover unchanged. The two extras are added only when a cover asset
     * exists, so with no cover the caller gets result 10132 with an empty intent.
     */
    private void returnCoverResult() {
        final Intent intent = new Intent();
        if (composition != null && composition.coverAsset != null) {
            intent.putExtra("cover_file_path", composition.getUrl(composition.coverAsset));
            intent.putExtra("cover_file_path_is_from_photo", composition.coverImageFromAlbum);
        }
        // Only the close path clears the thumbnail cache; saveCover leaves it untouched.
        VideoThumbnailLoader.instance.clearAll();
        setResult(10132, intent);
        finish();
    }

    /**
     * rb_main selects frame mode: timeline and centre marker shown, cover image hidden, editor
     * cover mode 0. rb_image pauses playback, hides the timeline, shows the cover image and
     * selects mode 1. Any other id changes nothing, and the play button is hidden in both modes.
     */
    private void applyFunctionMode(int functionMode) {
        if (functionMode == R.id.rb_main) {
            ivVideoPlay.setVisibility(View.GONE);
            viewCenterPosition.setVisibility(View.VISIBLE);

            editor2.selectCoverMode(0);
            mTimeLineEditorLayout.setVisibility(View.VISIBLE);
            ivCoverImage.setVisibility(View.GONE);
        } else if (functionMode == R.id.rb_image) {
            editor2.pausePlaybackIfPlaying();
            ivVideoPlay.setVisibility(View.GONE);
            viewCenterPosition.setVisibility(View.GONE);

            editor2.selectCoverMode(1);
            mTimeLineEditorLayout.setVisibility(View.GONE);
            ivCoverImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Commits the cover and closes. A non-empty path becomes the cover asset with range 0–0.1. An
     * empty path removes the cover and clears the cover text entities. The composition is saved to
     * history before the result is set. dismissLoadingDelayed comes first because the capture path
     * arrives here with loading still shown.
     */
    private void saveCover(final String coverFilePath) {
        dismissLoadingDelayed();
        editor2.removeCoverAsset();
        if (!TextUtils.isEmpty(coverFilePath)) {
            composition.coverAsset = new MediaAsset(coverFilePath, new TimeRange(0, 0.1), composition.editorDirectory);
        } else {
            composition.coverAsset = null;
        }
        // Reset before the check, so the flag ends false both for an empty path and for a frame
        // grabbed while rb_main is checked.
        composition.coverImageFromAlbum = false;
        if (!TextUtils.isEmpty(coverFilePath)) {
            composition.coverImageFromAlbum = rgFunction.getCheckedRadioButtonId() == R.id.rb_image;
        } else {
            composition.coverVideoTextEntities.clear();
        }
        CompositionHistory.Companion.getInstance().saveComposition(composition, null, false);

        editor2.unregisterBusListeners();
        Intent intent = new Intent();
        intent.putExtra("cover_file_path", coverFilePath);
        intent.putExtra("cover_file_path_is_from_photo", composition.coverImageFromAlbum);
        setResult(10132, intent);
        finish();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initLoading() {
        super.initLoading();
        loadBannerAd(bannerContainer, getResources().getString(R.string.tt_ad_codeId_editor_banner), 300, 45);
        hideAd(bannerContainer);

        CompositionHistory.Companion.setCurrentType(0);
        ivClose.setOnClickListener(v -> onCloseClick(v));
        // Pairs the timeline with the items scroller. The reverse pairing is set further down, so
        // each view can drive the other.
        mTimeLineEditorLayout.setSecondScrollView(observableScrollViewItems);
        mTimeLineEditorLayout.addScrollListener((posInMs, totalPositionInPx) -> onTimelinePositionChanged(posInMs, totalPositionInPx));
        mTimeLineEditorLayout.setOnInternalScrollChangeListener(y -> scrollAboveTo(y));
        // Every touch on the timeline sets the editor flag. A single tap additionally posts an
        // empty selection unless a mask rectangle view exists. Returning false leaves the
        // timeline's own scrolling untouched.
        mTimeLineEditorLayout.addTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (editor2 != null) {
                    editor2.setEditorFlag(true);
                }
                // Created on the first touch and kept in this listener, so later events feed the
                // same detector and it can recognise a complete tap.
                if (this.gestureDetector == null) {
                    this.gestureDetector = new GestureDetector(CoverActivity.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            if (findViewById(R.id.id_mask_rect) != null) {
                                return true;
                            }
                            SelectedAsset asset = new SelectedAsset(((MediaAsset) null));
                            getBusRegistrar().post(asset);
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                this.gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        if (mScrollView != null) {
            // A touch counts as a tap unless its raw x drifts more than 10 px from the down point.
            // For example, down at 100 and up at 108 is a tap and posts an empty selection, while
            // reaching 111 marks it as moved. Returning false keeps normal scrolling working.
            mScrollView.setOnTouchListener(new View.OnTouchListener() {
                boolean moved = false;
                private float downX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            moved = false;
                            downX = event.getRawX();
                            break;
                        case MotionEvent.ACTION_MOVE: {
                            float x = event.getRawX();
                            if (Math.abs(x - downX) > 10) {
                                moved = true;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            // Every release re-enables scrolling of the items scroller, whether or
                            // not the gesture was a tap.
                            setScrollEnabled(true);
                            if (!moved) {
                                SelectedAsset selectedAsset = SelectedAsset.createEmpty();
                                getBusRegistrar().post(selectedAsset);
                            }
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        // 添加滑动Listener
        if (observableScrollViewItems != null) {
            // Completes the two-way pairing with the timeline and makes the items scroller
            // scrollable from the start.
            observableScrollViewItems.setSecondScrollView(mTimeLineEditorLayout);
            observableScrollViewItems.setCanScroll(true);
            observableScrollViewItems.setScrollViewListener((scrollView, x, y, oldx, oldy) -> onItemsScrolled(scrollView, x, y, oldx, oldy));
        }
        // The cast picks NestedScrollView's listener overload; without it, the five-argument
        // lambda would also fit View's scroll-change listener.
        nsViewAbove.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, x, y, oldx, oldy) -> onAboveScrolled(scrollView, x, y, oldx, oldy));
        rlMainVideo.setOnTouchListener((view, event) -> onMainVideoTouch(view, event));

        // Loading starts last so every listener is in place before the editor is built.
        loadTemplateAsync();

    }

    /**
     * The icons are switched by the editor's playback callbacks set up in setupPreview.
     */
    public void showPlayIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_play);
    }

    public void showPauseIcon() {
        ivVideoPlay.setImageResource(R.drawable.icon_video_pause);
    }

    /**
     * Configures the inherited preview widgets: opaque live window, immovable drag layout, free
     * crop mode and touch handling on the video container. Radio changes reach applyFunctionMode
     * through onFunctionChecked, which ignores them until editor2 exists.
     */
    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setImmersive(false);
        StatusBarUtils.setLightMode(false, this);
        mPreviewView.setOnClickListener(this::onPreviewClick);

        liveWindow.setOpaque(true);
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

        rgFunction.setOnCheckedChangeListener((group, checkedId) -> onFunctionChecked(group, checkedId));

    }

    /**
     * Only the items scroller is affected, and the call does nothing before that view is bound.
     */
    public void setScrollEnabled(boolean canScroll) {
        if (observableScrollViewItems != null) {
            observableScrollViewItems.setCanScroll(canScroll);
        }
    }

    @Override
    protected boolean allowsTextSelection() {
        return true;
    }

    /**
     * While true, updateDragVisibility and onMainVideoTouch leave the drag overlay alone. Every
     * SelectedAsset event sets it back to false.
     */
    private boolean dragSuppressed = false;

    @Override
    protected void deleteItem(TimelineEditHandler handler) {
        VideoTextEntity entity = handler.getSelectedText();
        if (entity == null) {
            return;
        }
        SelectedAsset event = SelectedAsset.createEmpty();
        getBusRegistrar().post(event);
        editor2.getTimelineController().removeTextEntity(entity);
        editor2.getTimelineController().refreshTimeline();
    }

    @Override
    protected List<VideoTextEntity> getTextEntities() {
        return composition.coverVideoTextEntities;
    }

    @Override
    public void setAlignGuides(int orientation) {
        try {
            switch (orientation) {
                case 1:
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    rlYCenter.setVisibility(View.VISIBLE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
                default:
                    rlYCenter.setVisibility(View.GONE);
                    rlXCenter.setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    public void finish() {
        getBusRegistrar().post(SelectedAsset.createEmpty());
        if (editor2 != null) {
            editor2.unregisterBusListeners();
        }
        super.finish();
    }

    @Override
    public void handEvent(BaseEvent event) {
        super.handEvent(event);
        try {
            if (event instanceof SelectedAsset) {
                dragSuppressed = false;
                SelectedAsset selectedAsset = (SelectedAsset) event;
                VideoTextEntity textEntity = selectedAsset.entity;
                cropView.setVisibility(View.INVISIBLE);
                rlDragParent.setVisibility(View.VISIBLE);
                if (textEntity != null) {
                    dragLayout.showBorder();
                    rlDragParent.setVisibility(View.VISIBLE);
                } else {
                    dragLayout.hideBorder();
                    rlDragParent.setVisibility(View.INVISIBLE);
                }
                if (textEntity != null) {
                    updateDragLayout(textEntity);
                }
            } else if (event instanceof RefreshRectPositionEvent) {
                VideoTextEntity textEntity = editor.getSelectedText();
                if (textEntity != null) {
                    updateTextEntityBox(textEntity);
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cover);
        // Fills the @BindView fields that the rest of the class relies on.
        ButterKnife.bind(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the Back key release, so it never reaches the default handling. The screen is
        // left through the close or finish buttons instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editor2 != null) {
            // Resets the editor each time the screen returns to the foreground, once the editor
            // exists.
            editor2.resetEditor();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (editor2 != null) {
            // Pauses playback whenever the screen stops being visible.
            editor2.pausePlaybackIfPlaying();
        }

    }

    @Override
    @OnClick
    @SuppressLint("NonConstantResourceId")
    public void onViewClick(View view) {
        // Finish grabs a frame, and iv_image passes action 1 to the editor. Delete clears the
        // selection and calls saveCover with an empty path, which removes the cover and returns an
        // empty cover_file_path. Delete does nothing before editor2 exists.
        switch (view.getId()) {
            case R.id.btn_finish:
                // 完成, 把封面图片保存进文件
                finishWithCover();
                break;
            case R.id.iv_image:
                if (editor2 != null) {
                    editor2.handleCoverAction(1);
                }
                break;
            case R.id.iv_video_play:
                if (editor2 != null) {
                    editor2.togglePlayback();
                }
                break;
            case R.id.btn_delete:
                if (editor2 != null) {
                    SelectedAsset selectedAsset = SelectedAsset.createEmpty();
                    getBusRegistrar().post(selectedAsset);
                    saveCover("");
                }
                break;
        }
    }

    /**
     * Shows the loading state, then runs the grab on a background thread. captureCover posts back
     * to the main thread either to save or just to dismiss loading.
     */
    public void finishWithCover() {
        postLoadingState(TimelineEditHandler.LoadingType.NONE);
        MainHandler.getInstance().runInBackground(this::captureCover);
    }


    /**
     * Template parsing runs on the application executor, not the UI thread.
     */
    private void loadTemplateAsync() {
        JFTBaseApplication.instance.getExecutor().execute(() -> loadTemplate());
    }

    /**
     * Reached as the asset-conversion callback. The real setup waits for a layout pass in which
     * rlVideo has a non-zero width and height; the listener stays registered until such a pass
     * occurs.
     */
    public void setupPreview() {
        composition.isCover = true;

        rlVideo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rlVideo.getHeight() > 0 && rlVideo.getWidth() > 0) {
                    rlVideo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The window size is screen width by rlVideo height. The canvas size derived
                    // from the same bounds becomes rlVideo's new size.
                    Size windowSize = new Size(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    Size canvasSize = composition.getEditCanvasSize(DensityUtils.getScreenWidth(getApplicationContext()), rlVideo.getHeight());
                    ViewGroup.LayoutParams params = rlVideo.getLayoutParams();
                    params.width = canvasSize.getWidth();
                    params.height = canvasSize.getHeight();
                    rlVideo.setLayoutParams(params);

                    editor2 = new CoverEditFragment<>(new EditorContext(CoverActivity.this), liveWindow, rlVideo, mTimeLineEditorLayout, composition, windowSize, canvasSize, new CoverEditFragment.CoverEditListener() {
                        @Override
                        public void onCoverChanged(String path) {
                            if (ivCoverImage != null) {
                                // Skipping both Glide caches makes a rewritten file at the same
                                // path load fresh instead of showing a cached copy.
                                Glide.with(getBaseContext()).load(path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivCoverImage);
                            }
                        }

                        @Override
                        public RelativeLayout getBottomBar() {
                            return rlEditParent2;
                        }

                        @Override
                        public void onPlaybackProgress(long timelinePositionUs, long totalDurationUs) {
                            tvCurrentTime.setText(TimeFormatUtils.formatMinutesSeconds(timelinePositionUs / 1000));
                            tvCurrentTotal.setText(TimeFormatUtils.formatMinutesSeconds(totalDurationUs / 1000));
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
                        public void onPlaybackEnded() {
                            showPlayIcon();
                        }
                    });
                    // Sharing the instance through the inherited editor field lets handEvent reach
                    // the same editor.
                    editor = editor2;
                    editor2.setupCoverList(rlBottomAction);
                    setupTransformListeners(editor2);

                    llBottomAction.setLayoutTransition(ScreenUtils.createLayoutTransition(CoverActivity.this, DensityUtils.dpToPx(CoverActivity.this, 62f)));

                    if (vResolution != null) {
                        vResolution.setNvsTimeline(editor2.getTimeline());
                    }
                    editor2.stopAndReset();
                    if (composition.coverImageFromAlbum) {
                        if (composition.coverAsset != null) {
                            Glide.with(getBaseContext()).load(composition.getUrl(composition.coverAsset)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivCoverImage);
                            editor2.setCoverImage(composition.getUrl(composition.coverAsset));
                        }
                        // RadioGroup.check does not notify the listener when the id is already
                        // checked, so applyFunctionMode is also called directly to ensure the
                        // matching mode is applied.
                        rgFunction.check(R.id.rb_image);
                    } else {
                        rgFunction.check(R.id.rb_main);
                    }
                    applyFunctionMode(!composition.coverImageFromAlbum ? R.id.rb_main : R.id.rb_image);
                }
            }
        });
        // Requests a layout pass so the listener above gets a chance to run.
        rlVideo.requestLayout();
    }

    private void saveCoverFromFile(String fileName) {
        // The UUID file name from captureCover is joined to the editor directory to form the cover
        // path.
        String fullPath = FileUtil.joinPaths(composition.editorDirectory, fileName);
        saveCover(fullPath);
    }

    /**
     * Runs off the main thread. The grab time is clamped to 1000 before the timeline end; for
     * example, duration 5000000 with current 4999500 gives 4999000, while current 2000000 stays
     * 2000000. On a successful save, the new file goes to saveCoverFromFile on the main thread. A
     * failed save or any exception only dismisses loading.
     */
    private void captureCover() {
        try {
            long time = Math.min(editor2.getTimeline().getDuration() - 1000, editor2.getCurrentTime());
            Bitmap tmp = NvsStreamingContext.getInstance().grabImageFromTimeline(editor2.getTimeline(), time, new NvsRational(1, 1));
            // With no editor directory, one is obtained from ensureTempDir so the JPEG has a
            // folder to go into.
            if (TextUtils.isEmpty(composition.editorDirectory)) {
                composition.editorDirectory = MediaFileUtils.ensureTempDir("");
            }
            // The previous cover file is deleted only after the new frame is written. The new file
            // gets a fresh UUID name, so it never reuses the deleted path.
            String fileName = UUID.randomUUID().toString() + ".jpg";
            if (ScreenUtils.saveBitmapToPath(this, tmp, composition.editorDirectory, fileName, false)) {
                if (composition.coverAsset != null) {
                    String coverFileName = composition.getUrl(composition.coverAsset);
                    if (StringUtils.isNotEmpty(coverFileName)) {
                        new File(coverFileName).delete();
                    }
                }
                MainHandler.getInstance().postOnMain(() -> saveCoverFromFile(fileName));
            } else {
                MainHandler.getInstance().postOnMain(() -> dismissLoadingDelayed());
            }
        } catch (Exception e) {
            Logger.error(tag, e);
            MainHandler.getInstance().postOnMain(() -> dismissLoadingDelayed());
        }
    }


}
