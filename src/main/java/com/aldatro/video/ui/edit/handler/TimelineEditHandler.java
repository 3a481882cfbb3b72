/*
 * Base class for the bottom edit panels of a timeline video editor: it inflates a panel into a
 * parent RelativeLayout, wires its close and confirm buttons, and listens on two event buses while
 * the panel is up. All shared state (playhead position, current selection, playing flag,
 * composition, streaming timeline) lives in EditorContext, and composition changes go through the
 * TemplateEditor returned by getTimelineController. Seeks funnel into seekTimeline, which clamps
 * the position, stores it in EditorContext and can also scroll the timeline view. The class also
 * adds keyframes for assets, text and effects at the playhead, handles the trim handles that
 * rewrite an asset's source range, and enables menu items by where the playhead sits relative to
 * the selection. showEditView opens a panel and release closes it; release disposes the
 * subscriptions, so showEditView makes a fresh container each time.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewLayoutChangeEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.RebuildAllItemView;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.ScrollPauseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VideoPreviewModeEvent;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ThumbSlideView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.TimelineSpanView;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.LayerMask;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoAdjust;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.aldatro.video.ui.template.model.WordsKeyframe;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.LoadingDialog;
import com.aldatro.video.widget.TextShowDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoTrack;

import display.DensityUtils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import editor.EditorContext;

import app.editor.TemplateEditor;

import app.editor2.CompositionHistory;

import log.Logger;

import util.MainHandler;
import util.UserSession;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimelineEditHandler<T> {

    /**
     * One second in microseconds; keyframe `time` values are multiplied by it before being
     * compared with the playhead, which is in microseconds.
     */
    protected long microsecondUnit = 1000 * 1000;
    /**
     * Equals 1000, one millisecond in microseconds.
     */
    protected long timeStep = microsecondUnit / 1000;
    /**
     * Set once, by the first TrimInListener built while it is still zero, to the asset's range end
     * passed through ScreenUtils.scaleToInt; nothing in this class resets it.
     */
    public long baseDuration;
    public TimelineEditorLayout timelineLayout;
    /**
     * Stays null when the target-only constructor is used; refreshView then returns at once and
     * resetEditor skips its refresh call.
     */
    protected TimelinePresenter<T> editCallback;
    /**
     * The model being edited, taken from the presenter or passed in directly.
     */
    public T editTarget;
    public RelativeLayout parentLayout;
    /**
     * Told about confirm or close by the panel's own EditCallback, after release has already run.
     */
    private EditCallback closeCallback;
    /**
     * A full-size click-eating layer, present only while a panel is shown with overlayEnabled set.
     */
    private LinearLayout touchOverlay;
    public EditorContext editorContext;
    /**
     * Nested handlers that dispatchActivityResult forwards results to.
     */
    protected List<TimelineEditHandler<?>> childHandlers = new ArrayList<>();
    protected LoadingDialog progressDialog;
    private TextShowDialog waitingDialog;
    public ViewGroup contentView;
    /**
     * When true the panel is pinned to the bottom of parentLayout; changed through
     * setShowBottomBar.
     */
    private boolean alignBottom =true;
    /**
     * When true, showEditView installs layout transitions sized for a 249dp panel.
     */
    protected boolean roundCorners = true;
    protected boolean overlayEnabled = false; // 是否添加touchOverlay

    /**
     * Uses the runtime subclass name, so each handler logs under its own name.
     */
    protected final String logTag = this.getClass().getSimpleName();

    /**
     * release disposes this container, and a disposed CompositeDisposable disposes anything added
     * to it later, so showEditView swaps in a new one before each showing.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Takes the model and the layout from the presenter; parentLayout is left null here, and
     * applyLayoutTransition and release both check for that.
     */
    public TimelineEditHandler(EditorContext editorContext, TimelinePresenter<T> editorCallback) {
        this.editorContext = editorContext;
        this.editCallback = editorCallback;

        this.editTarget = editCallback.getModel();
        this.timelineLayout = editCallback.getLayout();
    }

    public TimelineEditHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> editorCallback) {
        this(editorContext, editorCallback);
        this.parentLayout = parentLayout;
    }

    /**
     * Builds a handler without a presenter, so editCallback stays null and presenter-based
     * refreshes are skipped.
     */
    public TimelineEditHandler(EditorContext editorContext, TimelineEditorLayout timelineLayout, T target) {
        this.editorContext = editorContext;
        this.timelineLayout = timelineLayout;
        this.editTarget = target;
    }

    /**
     * Match-parent params (-1, -1) make the overlay cover the whole parent, and the no-op click
     * listener makes it consume taps so views under it never get them. It is added before
     * contentView, so the panel sits above it.
     */
    private void addOverlay() {
        if (overlayEnabled) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            touchOverlay = new LinearLayout(getActivity());
            touchOverlay.setLayoutParams(layoutParams);
            touchOverlay.setOnClickListener(TimelineEditHandler::noOp);
            parentLayout.addView(touchOverlay);
        }
    }

    /**
     * Each kind of selection that is present gets its own keyframe, so an asset, a text and an
     * effect selected together each get one in a single call.
     */
    public void addKeyframesAtPlayhead() {
        MediaAsset asset = getSelectedAsset();
        VideoTextEntity text = getSelectedText();
        VideoEffects effect = getEffects();
        if (asset != null) {
            addAssetKeyframeDefault(asset);
        }
        if (text != null) {
            addTextKeyframe(text);
        }
        if (effect != null) {
            addEffectKeyframe(effect);
        }
    }

    public WatermarkingEntity getWatermark() {
        return getEditorContext().getWatermark();
    }

    /**
     * Leaves the panel through exitEditMode, which pops the menu, clears the selection and
     * releases the panel.
     */
    private void onBackMainClick(View view) {
        exitEditMode(false);
    }

    private void onCropBackClick(View view) {
        exitEditMode(true);
    }

    /**
     * Close path: the callback's close runs, then preview mode is switched off.
     */
    private void onIvCloseClick(EditCallback callback, View view) {
        closeWithPreviewOff(callback);
    }

    /**
     * Confirm path: backMain is true, so onEditorHidden runs after the callback's onConfirm.
     */
    private void onIvOkClick(EditCallback callback, View view) {
        closeWithCallback(callback, true);

    }
    private void onIvClose2Click(EditCallback callback, View view) {
        closeWithPreviewOff(callback);

    }
    /**
     * Only clears the selection through the bus; the panel itself is not released here.
     */
    private void onBackPreClick(View view) {
        getEventBus().post(SelectedAsset.createEmpty());
    }

    public void onModeChanged(int mode) {

    }

    /**
     * Zero-length ranges pass: (5, 5) is true, (6, 5) and (-1, 3) are false.
     */
    protected boolean isValidRange(long start, long end) {
        return start >= 0 && end >= 0 && end >= start;
    }

    /**
     * Puts the same transition on both the panel and its parent; does nothing until both views
     * exist.
     */
    public void applyLayoutTransition(float height) {
        if (contentView != null && parentLayout != null) {
            contentView.setLayoutTransition(ScreenUtils.createLayoutTransition(getActivity(), adjustDensity(height)));
            parentLayout.setLayoutTransition(ScreenUtils.createLayoutTransition(getActivity(), adjustDensity(height)));
        }
    }

    /**
     * Returns its input unchanged; it is the hook a subclass can override to rescale the
     * transition height.
     */
    public float adjustDensity(float base) {
        return base;
    }
    /**
     * A selected asset takes priority over a selected text; with neither selected, the slide view
     * is hidden completely.
     */
    public void refreshThumbs() {
        if (editorContext.getSelectedAsset() == null && editorContext.getTextEntity() == null) {
            timelineLayout.hideSlideView();
            return;
        }
        if (editorContext.getSelectedAsset() != null) {
            ThumbSlideView slideView = timelineLayout.showSlideFor(editorContext.getSelectedAsset());
            if (slideView != null) {
                bindThumbSlide(editorContext.getSelectedAsset(), slideView);
            }
        } else if(editorContext.getTextEntity() != null) {
            // Text selections use hideSlide, a different call from the hideSlideView used when
            // nothing is selected.
            timelineLayout.hideSlide();
        }
    }

    /**
     * The listeners read the asset's range, timeline range and clip when they are built, so they
     * reflect the asset as it was at binding time; refreshThumbs builds new ones on every refresh.
     */
    protected void bindThumbSlide(MediaAsset asset, ThumbSlideView slideView) {
        if (asset != null && slideView != null) {
            slideView.setmOnTrimInChangeListener(new TrimInListener(asset));
            slideView.setmOnTrimOutChangeListener(new TrimOutListener(asset));
        }
    }

    protected void onEditorHidden() {
    }

    /**
     * 处理timeline手势
     */
    protected void bindThumbnailTouch() {
        // The detector is made lazily on the first touch and reused after that; onTouch always
        // returns true, so the thumbnail strip consumes every touch it gets.
        timelineLayout.setThumbnailTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Long presses do nothing on cover compositions; otherwise tool code
                            // 53 goes to the layout's edit-tool listener, if one is set.
                            if (getComposition().isCover) {
                                return;
                            }
                            if (timelineLayout != null) {
                                if (timelineLayout.getOnEditToolClick() != null) {
                                    timelineLayout.getOnEditToolClick().onToolClick(53);
                                }
                            }
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // Taps on a cover composition are ignored; any other tap becomes a
                            // selection toggle at the tapped x position.
                            if (!getComposition().isCover) {
                                onTimelineTap(e.getRawX());

                            }
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });
    }

    /**
     * Returns the menu to its root first, then clears the selection through the bus, then takes
     * the panel down.
     */
    private void exitEditMode(boolean forceClose) {
        EditMenuManager.getInstance().popToRoot();
        getEventBus().post(SelectedAsset.createEmpty());
        release();
    }

    /**
     * Uses the asset's own current adjustments as the keyframe's adjustment values.
     */
    public Keyframe addAssetKeyframeDefault(MediaAsset asset) {
        return addAssetKeyframe(asset, asset.videoAdjust);
    }

    /**
     * The span comes from the asset's main-track clip when it has one, or else from its layer:
     * showing time plus range duration. If it has neither, nothing is added and null is returned.
     * Only a playhead past the out-point is rejected, with a toast.
     */
    public Keyframe addAssetKeyframe(MediaAsset asset, VideoAdjust videoAdjust) {
        NvsClip clip = getTimelineController().getVideoClip(asset);
        long inPoint;
        long outPoint;
        if (clip == null) {
            LayerAssetComposition composition = getTimelineController().findLayerComposition(asset);
            if (composition == null) {
                return null;
            }
            inPoint = composition.getShowingTimeL();
            outPoint = composition.getShowingTimeL() + asset.range.getDurationL();
        } else {
            inPoint = clip.getInPoint();
            outPoint = clip.getOutPoint();
        }
        if (getCurrentTime() > outPoint) {
            getActivity().showToast("关键帧范围不合法");
            return null;
        }
        reportEdit("关键帧");

        // The insert index counts the keyframes whose time in microseconds is at or before the
        // playhead; with keyframes at 1s, 2s and 4s and the playhead at 3,000,000 it is 2.
        // asset.sort() reorders the list afterwards anyway.
        List<Keyframe> keyframes = asset.keyframes;
        long timeL = getCurrentTime();
        int add_index = 0;
        for (Keyframe keyFrame : keyframes) {
            if (keyFrame.time * microsecondUnit > timeL) break;
            add_index++;
        }
        MediaAsset.Metadata metadata = asset.metadata;
        Keyframe newKeyframe = new Keyframe();
        LayerAssetComposition composition = getTimelineController().findLayerComposition(asset);
        // Keyframe time is relative to the asset: for a layer it is the playhead minus the layer's
        // showing time; on the main track it is the playhead minus the clip's in-point plus the
        // source start. For example, in-point 10s, source start 2s and playhead 13s give 5s.
        if (composition != null) {
            newKeyframe.setTimeL(getCurrentTime() - composition.getShowingTimeL());
        } else {
            newKeyframe.setTimeL(getCurrentTime() - inPoint + asset.range.getStartTimeL());
        }
        // Copies the present transform and opacity, so the keyframe freezes the asset as it looks
        // now.
        newKeyframe.scale = metadata.scale;
        newKeyframe.scaleX = metadata.scaleX;
        newKeyframe.scaleY = metadata.scaleY;
        newKeyframe.rotation = metadata.rotation;
        newKeyframe.center = metadata.center;
        newKeyframe.opacity = (float) asset.videoAdjust.getOpacity();
        // A mask keyframe is made only when the asset already has mask animation. toAssetTime
        // works on the selected asset and returns -1 when the playhead is outside it; in that case
        // a default mask keyframe is stored instead of an interpolated one.
        if (metadata.maskKeyframe != null) {
            long currentTime = toAssetTime(getCurrentTime());
            if (currentTime == -1) {
                newKeyframe.maskKeyframe = new LayerMask.Keyframe();
            } else {
                newKeyframe.maskKeyframe = asset.interpolateMask(currentTime);
            }
        }
        // Filter intensity is recorded only when the asset has a valid filter.
        if (asset.filter.isValid()) {
            newKeyframe.filterIntensity = asset.filter.intensity;
        }
        videoAdjust.copyProperty(newKeyframe.videoAdjust);
        keyframes.add(add_index, newKeyframe);
        asset.sort();
        // After insertion, the keyframe markers are redrawn, the asset is re-applied to the
        // streaming timeline, and every keyframe view is told to rebuild.
        timelineLayout.updateKeyFrameForAsset(asset);
        getTimelineController().refreshAsset(asset);
        getEventBus().post(new RebuildAllKeyframeView());
        return newKeyframe;
    }


    /**
     * Does nothing when the text has no timeline effect. Unlike asset keyframes, text keyframe
     * time is the absolute playhead, and the list is not re-sorted, so order depends on the
     * computed insert index alone.
     */
    private void addTextKeyframe(VideoTextEntity text) {
        NvsTimelineVideoFx fx = getTimelineController().getTimelineFx(text);
        if (fx == null) {
            return;
        }
        long outPoint = fx.getOutPoint();
        if (getCurrentTime() > outPoint) {
            getActivity().showToast("关键帧范围不合法");
            return;
        }
        reportEdit("关键帧");
        List<WordsKeyframe> keyframes = text.getKeyframes();
        long timeL = getCurrentTime();
        int add_index = 0;
        for (WordsKeyframe wordsKeyframe : keyframes) {
            if (wordsKeyframe.time * microsecondUnit > timeL) break;
            add_index++;
        }
        // When a keyframe is already in force at the playhead, its values are carried over;
        // otherwise the entity's static size, angle, position and alpha are used.
        WordsKeyframe replaceKeyFrame = text.getPlayKeyframeInfo(getCurrentTime());
        WordsKeyframe newKeyFrame = new WordsKeyframe();
        newKeyFrame.setTimeL(getCurrentTime());
        if (replaceKeyFrame != null) {
            newKeyFrame.setFontSizeInPercent(replaceKeyFrame.getFontSizeInPercent());
            newKeyFrame.rotation = replaceKeyFrame.rotation;
            newKeyFrame.center = new Point(replaceKeyFrame.center.x, replaceKeyFrame.center.y);
            newKeyFrame.opacity = replaceKeyFrame.opacity;
        } else {
            newKeyFrame.setFontSizeInPercent(text.getFontSizeInPercent());
            newKeyFrame.rotation = text.getAngle();
            newKeyFrame.center = text.getPosition();
            newKeyFrame.opacity = text.getTextAlpha();
        }

        keyframes.add(add_index, newKeyFrame);
        getTimelineController().applyTextEntity(text);
        getEventBus().post(new RebuildAllKeyframeView());

    }


    public void refreshAll() {
        refreshView(true);
    }

    /**
     * Drops the editor's active edit state, redraws the selected asset's views, then re-announces
     * the selection so listeners resync; an asset selection wins over a text selection.
     */
    public void refreshAfterSeek() {
        getTimelineController().releaseEditor();
        refreshSelection();
        if (editorContext.getSelectedAsset() != null) {
            getEventBus().post(new SelectedAsset(editorContext.getSelectedAsset()));
        } else if (editorContext.getTextEntity() != null) {
            getEventBus().post(new SelectedAsset(editorContext.getTextEntity()));
        }
    }

    /**
     * Template compositions keep no edit history; for the others the edit is recorded under the
     * given label.
     */
    public void reportEdit(String poperation) {
        if (getComposition().isTemplate) return;
        CompositionHistory.Companion.getInstance().recordEdit(getComposition(), poperation);
    }


    public JFTBaseActivity getActivity() {
        return editorContext.getContext();
    }

    public void refreshAssetAfterEdit(MediaAsset asset) {
        getTimelineController().releaseEditor();
        refreshAsset(asset);
    }

    /**
     * Redraws the asset on the timeline, copies the streaming context's real position into
     * EditorContext, then rebinds the trim slide.
     */
    public void refreshAsset(MediaAsset asset) {
        timelineLayout.refreshAll(asset);
        editorContext.setCurrentPosition(NvsStreamingContext.getInstance().getTimelineCurrentPosition(getTimeline()));
        refreshThumbs();
    }

    /**
     * Order matters: the editor is prepared, item views are optionally rebuilt, the playhead is
     * re-seeked without scrolling, touch is rebound, the presenter refreshes, and the selection is
     * re-announced. The position is read back from the streaming context last.
     */
    public void refreshView(boolean refreshItemView) {
        if (editCallback == null) return;
        editorContext.getEditor().prepareRefresh();
        if (refreshItemView) {
            refreshItemViews();
        }
        editCallback.seekTo(getCurrentTime(), false);
        bindThumbnailTouch();
        editCallback.refresh();
        if (editorContext.getSelectedAsset() != null) {
            getEventBus().post(new SelectedAsset(editorContext.getSelectedAsset()));
        } else if (editorContext.getTextEntity() != null) {
            getEventBus().post(new SelectedAsset(editorContext.getTextEntity()));
        }
        editorContext.setCurrentPosition(NvsStreamingContext.getInstance().getTimelineCurrentPosition(getTimeline()));
    }

    /**
     * Rebuilds the layout data, then tells listeners the item views have changed.
     */
    public void refreshItemViews() {
        setupTimeline();
        getEventBus().post(new ItemViewLayoutChangeEvent());
    }

    /**
     * The async variants post to the main thread, so they can be called from a background thread.
     */
    public void showWaitingAsync(LoadingType message) {
        MainHandler.getInstance().postOnMain(() -> showWaiting(message));
    }

    public void dismissWaitingAsync() {
        MainHandler.getInstance().postOnMain(this::dismissWaiting);

    }

    public void showLoadingAsync(LoadingType message) {
        MainHandler.getInstance().postOnMain(() -> showLoading(message));

    }

    public void dismissLoadingAsync() {
        MainHandler.getInstance().postOnMain(this::dismissLoading);

    }

    /**
     * Refreshes whatever asset is selected right now, which may be none.
     */
    public void refreshSelection() {
        refreshAsset(editorContext.getSelectedAsset());
    }

    /**
     * Passes the composition, half the screen width and a scale of 1f, together with a provider
     * that the layout queries for durations, transitions and ranges when it draws.
     */
    public void setupTimeline() {
        timelineLayout.setData(getComposition(), getComposition().getAssets(), ScreenUtils.getScreenWidth(getActivity()) / 2,
                1f,
                new TimelineEditorLayout.TimelineProvider() {
                    @Override
                    public boolean isTransitionSet(int indexInVideoTrack) {
                        // Reports whether the clip at this index on the video track has a
                        // transition after it; without a track, none is reported.
                        NvsVideoTrack track = getVideoTrack();
                        if (track == null) return false;
                        return getVideoTrack().getTransitionBySourceClipIndex(indexInVideoTrack) != null;
                    }

                    @Override
                    public long getDuration() {
                        // Falls back to one second when there is no video track yet.
                        return getVideoTrack() != null ? getVideoTrack().getDuration() : microsecondUnit;
                    }

                    @Override
                    public TimeRange getTextRange(VideoTextEntity entity) {
                        return getTimelineController().getTextTimeRange(entity);
                    }

                    @Override
                    public long[] getAssetDurations(MediaAsset asset) {
                        // Works on a copy whose range is set to the raw duration, so the real
                        // asset's range is not touched. When there are no speed-curve offsets, or
                        // the computation throws, a single duration of raw / speed is returned;
                        // for example 10,000,000 at speed 2 gives {5,000,000}.
                        long assetRawDuration = timelineLayout.getAssetRawDuration(asset);
                        try {
                            MediaAsset newAsset = new MediaAsset();
                            asset.copyProperty(newAsset);
                            newAsset.getRange().setDuration(assetRawDuration);
                            long[] modes = getTimelineController().computeSpeedCurveOffsets(newAsset, asset.getRange());
                            if (modes == null) return new long[]{(long) (assetRawDuration / asset.speed)};
                            return modes;
                        } catch (Exception e) {
                            Logger.log(logTag, e.getMessage());
                            return new long[]{(long) (assetRawDuration / asset.speed)};
                        }
                    }


                    @Override
                    public TimeRange getAssetRange(MediaAsset asset) {
                        return getTimelineController().getAssetTimeRange(asset);
                    }

                    @Override
                    public long getCurrentPosition() {
                        return getEditorContext().getCurrentPosition();
                    }
                });
        bindThumbnailTouch();
    }

    /**
     * After rebuilding, a selected asset with no video clip on the track is deselected. Then the
     * remaining selection is re-announced, or, if nothing is left, an empty selection is posted
     * and the menu is popped to root.
     */
    public void refreshEditState() {
        getTimelineController().releaseEditor();
        resetEditor();
        refreshItemViews();
        if (editorContext.getSelectedAsset() != null && getTimelineController().getVideoClip(editorContext.getSelectedAsset()) == null) {
            editorContext.setSelectedAsset(null);
        }
        if (editorContext.getSelectedAsset() != null) {
            refreshSelection();
            getEventBus().post(new SelectedAsset(editorContext.getSelectedAsset()));
        } else if (editorContext.getTextEntity() != null) {
            refreshSelection();
            getEventBus().post(new SelectedAsset(editorContext.getTextEntity()));
        } else {
            getEventBus().post(SelectedAsset.createEmpty());
            if (EditMenuManager.getInstance().isShowing()) {
                EditMenuManager.getInstance().popToRoot();
            }
        }
    }

    /**
     * The menu is updated against the current selection first; the re-seek is posted to the main
     * thread instead of run inline.
     */
    public void resetEditor() {
        if (editCallback != null) {
            editCallback.refresh();
        }
        updateSelectionState();
        seekToCurrentAsync();

    }


    /**
     * Removes the panel and overlay, leaves both buses, and disposes the subscriptions. For
     * non-VIP users it then posts an export check.
     */
    public void release() {
        if (contentView != null && parentLayout != null) {
            parentLayout.removeView(contentView);
        }

        if (touchOverlay != null && parentLayout != null) {
            parentLayout.removeView(touchOverlay);
        }
        unregisterBus();
        contentView = null;
        touchOverlay = null;
        disposables.dispose();
        if (!UserSession.getInstance().isVip()) {
            checkExportVip();
        }
    }

    /**
     * Any pending tick is removed before the new one is posted, so repeated calls within the delay
     * leave one run only.
     */
    public void scheduleTick(long delay) {
        MainHandler.getInstance().removeCallbacks(seekTickRunnable);
        MainHandler.getInstance().postOnMainDelayed(seekTickRunnable, delay);
    }


    /**
     * Each seekTo starts from the stored position, which the first call updates, so the pair moves
     * the playhead 2 microseconds in total: 5,000,000 becomes 5,000,002, unless it is clamped at
     * the timeline's end.
     */
    private final Runnable seekTickRunnable = new Runnable() {
        @Override
        public void run() {
            seekTo(getCurrentTime() + 1, 0);
            seekTo(getCurrentTime() + 1, 0);
        }
    };

    /**
     * Used as the menu's item callback, to count uses of an edit function.
     */
    public void reportEditFunc(int position) {
        VevEditBean.getInstance().statisticsEditFunc(getActivity(), position);
    }

    public void checkExportVip() {
        getEventBus().post(new ExportVipCheckEvent());
    }

    /**
     * Re-seeks to the stored position with timeline scrolling, on the main thread.
     */
    public void seekToCurrentAsync() {
        MainHandler.getInstance().postOnMain(this::seekToCurrent);
    }

    /**
     * Stops streaming through the SDK, then resyncs the editor and the selection as after a seek.
     */
    public void stopAndReset() {
        NvsStreamingContext.getInstance().stop(4);
        refreshAfterSeek();
    }

    /**
     * Every button id is optional and missing views are skipped, so a panel layout can hold any
     * subset. Only the close and confirm buttons go through the callback; the back buttons act
     * directly.
     */
    public void bindButtons(View view, EditCallback callback) {
        View ivClose = view.findViewById(R.id.iv_close);
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> onIvCloseClick(callback, v));
        }

        View ivOk = view.findViewById(R.id.iv_ok);
        if (ivOk != null) {
            ivOk.setOnClickListener(v -> onIvOkClick(callback, v));
        }

        View ivClose2 = view.findViewById(R.id.iv_close2);
        if (ivClose2 != null) {
            ivClose2.setOnClickListener(v -> onIvClose2Click(callback, v));
        }

        View ivBackMain = view.findViewById(R.id.iv_back_main);
        if (ivBackMain != null) {
            ivBackMain.setOnClickListener(this::onBackMainClick);
        }
        View iv_crop_back = view.findViewById(R.id.iv_crop_back);
        if (iv_crop_back != null) {
            iv_crop_back.setOnClickListener(this::onCropBackClick);
        }

        View iv_back_pre = view.findViewById(R.id.iv_back_pre);
        if (iv_back_pre != null) {
            iv_back_pre.setOnClickListener(this::onBackPreClick);
        }

    }


    /**
     * Taps on empty timeline areas do nothing. Tapping the selected asset deselects it and pops
     * the menu. Tapping another asset selects it, pulls the playhead into its clip with a scroll
     * (clip 4s–9s with the playhead at 12s seeks to 9s), and pushes the main video menu.
     */
    protected void onTimelineTap(float rawX) {
        long timePos = timelineLayout.pixelToMicrosecond((int) rawX);
        MediaAsset asset = getTimelineController().getAssetAtPosition(timePos);
        if (asset != null) {
            if (editorContext.getSelectedAsset() == asset) {
                editorContext.setSelectedAsset(null);
                EditMenuManager.getInstance().popToRoot();
            } else {
                editorContext.setSelectedAsset(new SelectedAsset(asset));
                if (editCallback != null) {
                    NvsClip clip = getTimelineController().getVideoClip(editorContext.getSelectedAsset());
                    if (editorContext.getCurrentPosition() > clip.getOutPoint()) {
                        editCallback.seekTo(clip.getOutPoint(), true);
                    } else if (editorContext.getCurrentPosition() < clip.getInPoint()) {
                        editCallback.seekTo(clip.getInPoint(), true);
                    }
                }
                EditMenuManager.getInstance().pushMenu(FuncItemType.VideoMain, new SelectedAsset(asset), this::reportEditFunc);
            }
            // Runs for both select and deselect, so the slide and the listeners follow the new
            // state.
            refreshThumbs();
            getEventBus().post(new SelectedAsset(editorContext.getSelectedAsset()));

        }
    }

    /**
     * computedRange is where the selection currently sits on the timeline; totalRegion is how far
     * trimming could stretch it. Main-track video: timeline start minus source start, for the
     * file's length; for example start 10s, source start 3s and a 20s file give 7s–27s. Layer
     * video reuses its own range. Other media, text and effects get 0 to Integer.MAX_VALUE
     * microseconds, about 35.8 minutes.
     */
    public void updateSelectionState() {
        TimeRange totalRegion = new TimeRange();
        SelectedAsset selectedAsset = getSelected();
        if (selectedAsset == null) return;
        TimeRange computedRange = null;

        if (selectedAsset.selectedMediaAsset != null) {
            computedRange = getTimelineController().getAssetTimeRange(selectedAsset.selectedMediaAsset);
            totalRegion.setStartTime(computedRange.getStartTimeL() - selectedAsset.selectedMediaAsset.range.getStartTimeL());
            NvsAVFileInfo info = selectedAsset.selectedMediaAsset.getFileInfo();
            if (info != null) {
                if (selectedAsset.selectedMediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                    LayerAssetComposition composition = getTimelineController().findLayerComposition(selectedAsset.selectedMediaAsset);
                    if (composition != null) {
                        totalRegion.setStartTime(computedRange.getStartTime());
                        totalRegion.setDuration(computedRange.getDuration());
                    } else {
                        totalRegion.setDuration(info.getDuration());
                    }
                } else {
                    totalRegion.setStartTime(0L);
                    totalRegion.setDuration(Integer.MAX_VALUE);
                }
            }
        } else if (selectedAsset.selectedAttachedMusic != null) {
            // Music is placed at its start time for the trimmed length; its outer region is
            // shifted back by the trim start and spans the whole file when file info is available.
            computedRange = new TimeRange(selectedAsset.selectedAttachedMusic.startTime.doubleValue(), selectedAsset.selectedAttachedMusic.musicTrimRange.getDuration());
            totalRegion.setStartTime(computedRange.getStartTimeL() - selectedAsset.selectedAttachedMusic.musicTrimRange.getStartTimeL());
            NvsAVFileInfo info = selectedAsset.selectedAttachedMusic.getFileInfo(getEditorContext().getComposition().getUrl(selectedAsset.selectedAttachedMusic));
            if (info != null) {
                totalRegion.setDuration(info.getDuration());
            }
        } else if (selectedAsset.entity != null) {
            computedRange = getTimelineController().getTextTimeRange(selectedAsset.entity);
            totalRegion.setStartTime(0L);
            totalRegion.setDuration(Integer.MAX_VALUE);
        } else if (selectedAsset.selectedVideoEffects != null) {
            computedRange = new TimeRange(selectedAsset.selectedVideoEffects.getRange().getStartTime(), selectedAsset.selectedVideoEffects.getRange().getDuration());
            totalRegion.setStartTime(0L);
            totalRegion.setDuration(Integer.MAX_VALUE);
        }

        // The two flags are set by where the playhead falls. With range 10s–15s and region 7s–27s:
        // 12s gives (true, true), 8s gives (true, false), 5s gives (false, false), 20s gives
        // (false, true) and 30s gives (false, false).
        if (computedRange == null) return;
        long currentTime = getCurrentTime();
        if (computedRange.contains(currentTime)) {
            EditMenuManager.getInstance().updateVideoEnables(true, true);
        } else if (currentTime < totalRegion.getStartTimeL()) {
            EditMenuManager.getInstance().updateVideoEnables(false, false);
        } else if (currentTime < computedRange.getStartTimeL()) {
            EditMenuManager.getInstance().updateVideoEnables(true, false);
        } else if (currentTime > totalRegion.getEndTimeL()) {
            EditMenuManager.getInstance().updateVideoEnables(false, false);
        } else if (currentTime > computedRange.getEndTimeL()) {
            EditMenuManager.getInstance().updateVideoEnables(false, true);
        } else {
            EditMenuManager.getInstance().updateVideoEnables(false, false);
        }
    }


    /**
     * Delivered on the main thread. registerBus puts this object on both the editor bus and the
     * default bus, so any BaseEvent posted on either bus lands here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusEvent(BaseEvent event) {
        handleEvent(event);
    }

    /**
     * Only selection and play-state events are handled here; a ScrollPauseEvent with isPause set
     * marks the editor as not playing.
     */
    public void handleEvent(BaseEvent event) {
        if (event instanceof SelectedAsset) {
            onAssetSelected((SelectedAsset) event);
        } else if (event instanceof PauseEvent) {
            editorContext.setPlaying(false);
        } else if (event instanceof StartEvent) {
            editorContext.setPlaying(true);
        } else if (event instanceof ScrollPauseEvent) {
            editorContext.setPlaying(!((ScrollPauseEvent) event).isPause);
        }
    }


    /**
     * A SelectedAsset event: the selection becomes the editor's. Handlers extend it to follow the
     * selection.
     */
    public void onAssetSelected(SelectedAsset selected) {
        editorContext.setSelectedAsset(selected);
    }

    /**
     * A tap on an item of the edit menu this handler pushed (EditMenuManager), by the item's
     * code. Handlers override it for the items they show; the base has none of its own.
     */
    public void handleAction(int action) {
    }

    /**
     * onConfirm comes from the OK button and close from either close button.
     */
    public interface EditCallback {
        void onConfirm();

        void close();
    }

    private static void noOp(View view) {
    }

    /**
     * True when any one of the five selectable kinds is set; a SelectedAsset with all of them null
     * counts as no selection.
     */
    public boolean hasSelection() {
        SelectedAsset sa = getSelected();
        if (sa == null) {
            return false;
        }
        return sa.selectedAttachedMusic != null || sa.selectedMediaAsset != null || sa.entity != null || sa.selectedVideoEffects != null || sa.watermarkingEntity != null;
    }

    public boolean hasContentView() {
        return contentView != null;
    }

    /** Whether this handler's panel is on screen. */
    public boolean isShowing() {
        return contentView != null && contentView.getParent() != null && contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * The bus is registered and the subscription container replaced even when the subclass has no
     * layout (id -1) and the method returns early. Any earlier panel and overlay are removed
     * before inflating, so calling it twice does not stack views.
     */
    public void showEditView(SelectedAsset selectedAsset) {
        if (selectedAsset != null) {
            editorContext.setSelectedAsset(selectedAsset);
        }
        disposables = new CompositeDisposable();
        registerBus();
        int layoutResId = getLayoutResId();
        if (layoutResId <= -1) {
            return;
        }

        if (contentView != null) {
            parentLayout.removeView(contentView);
        }

        if (touchOverlay != null) {
            parentLayout.removeView(touchOverlay);
        }
        // Inflated with no parent, so the layout's root params are dropped and replaced below by
        // match-parent width and wrap-content height (-1, -2).
        contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layoutResId, null);
        // Both paths release the panel first and only then tell the outer closeCallback, so the
        // outer callback never sees a live panel.
        bindButtons(contentView, new TimelineEditHandler.EditCallback() {
            @Override
            public void onConfirm() {
                release();
                if (closeCallback != null) {
                    closeCallback.onConfirm();
                }
            }

            @Override
            public void close() {
                release();
                if (closeCallback != null) {
                    closeCallback.close();
                }
            }
        });
        if (roundCorners) {
            applyLayoutTransition(DensityUtils.dpToPx(getActivity(), 249));

        }
        addOverlay();
        RelativeLayout.LayoutParams cvLp = new RelativeLayout.LayoutParams(-1, -2);
        if (alignBottom) {
            cvLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        contentView.setLayoutParams(cvLp);
        parentLayout.addView(contentView);
    }

    /**
     * The base has no panel; subclasses return their layout id.
     */
    protected int getLayoutResId() {
        return -1;
    }


    public EditorContext getEditorContext() {
        return editorContext;
    }

    public ViewGroup getContentView() {
        return contentView;
    }

    public SelectedAsset getSelected() {
        return getEditorContext().getSelected();

    }

    public MediaAssetsComposition.AttachedMusic getAttachedMusic() {
        return getEditorContext().getAttachedMusic();
    }

    /**
     * Despite its name, only decides whether the panel is pinned to the parent's bottom.
     */
    public void setShowBottomBar(boolean show) {
        this.alignBottom = show;
    }

    /**
     * Always applies the trim to the currently selected asset.
     */
    public void updateTimelineRange(long start, TimeRange computedRange, boolean startChanged, boolean refreshView) {
        timelineLayout.updateAssetTrim(editorContext.getSelectedAsset(), start, computedRange, startChanged, refreshView);
    }

    /**
     * Reads the cached position in EditorContext, not the streaming engine's live position.
     */
    public long getCurrentTime() {
        return editorContext.getCurrentPosition();
    }

    public TemplateEditor getTimelineController() {
        return editorContext.getEditor();
    }

    /**
     * The method's own T hides the class's T, so the presenter can wrap any model. Only the first
     * container is exposed, or null when none is given; seekTo passes keepState on as the scroll
     * flag of seekTimeline.
     */
    public <T> TimelinePresenter<T> createEditCallback(T editTarget, ViewGroup... containers) {
        return new TimelinePresenter<T>() {
            @Override
            public T getModel() {
                return editTarget;
            }

            @Override
            public ViewGroup getContainer() {
                return (containers != null && containers.length > 0) ? containers[0] : null;
            }

            @Override
            public TimelineEditorLayout getLayout() {
                return timelineLayout;
            }

            @Override
            public void refresh() {
                getTimelineController().refreshTimeline();
            }

            @Override
            public void seekTo(long timeL, boolean keepState) {
                seekTimeline(timeL, 0, keepState);
            }
        };
    }

    /**
     * -1 when the asset has no file info; otherwise the SDK's file-type code.
     */
    public int getFileType(MediaAsset asset) {
        NvsAVFileInfo fileInfo = asset.getFileInfo();
        if (fileInfo == null) {
            return -1;
        }
        return fileInfo.getAVFileType();
    }


    public void setCloseCallback(EditCallback callback) {
        this.closeCallback = callback;
    }

    public void setEditorFlag(boolean editorFlag) {
        getEditorContext().setEditorFlag(editorFlag);
    }

    /**
     * onConfirm and onEditorHidden run only when a callback is given, but preview mode is switched
     * off in every case.
     */
    protected void closeWithCallback(EditCallback callback, boolean backMain) {
        if (callback != null) {
            callback.onConfirm();
            if (backMain) {
                onEditorHidden();
            }
        }
        getEventBus().post(new VideoPreviewModeEvent(false));
    }

    protected void closeWithPreviewOff(EditCallback callback) {
        if (callback != null) {
            callback.close();
        }
        getEventBus().post(new VideoPreviewModeEvent(false));
    }

    private void seekToCurrent() {
        seekTimeline(getCurrentTime(), 0, true);
    }


    public NvsTimeline getTimeline() {
        return getEditorContext().getTimeline();
    }

    public NvsVideoTrack getVideoTrack() {
        return getEditorContext().getVideoTrack();
    }

    /**
     * Layers are searched by identity first; an asset not found among them falls back to the start
     * of its main-track time range.
     */
    private long getAssetStartTime() {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) return 0;

        for (LayerAssetComposition composition : getComposition().layers) {
            if (composition.asset == asset) {
                return composition.getShowingTimeL();
            }
        }
        return getTimelineController().getAssetTimeRange(asset).getStartTimeL();
    }

    /**
     * Built for one asset at bind time: range is the asset's range object and is written through
     * on a forced trim, while timelineRange and clip are the values read at construction.
     */
    private class TrimInListener implements TimelineSpanView.OnTrimInChangeListener {
        public MediaAsset asset;
        public TimeRange range;
        public TimeRange timelineRange;
        NvsVideoClip clip;

        public TrimInListener(MediaAsset asset) {
            this.asset = asset;
            this.range = asset.getRange();
            this.timelineRange = getTimelineController().getAssetTimeRange(asset);
            this.clip = getTimelineController().getVideoClip(asset);
            if (baseDuration == 0) {
                baseDuration = ScreenUtils.scaleToInt(asset.range.getEndTimeL(), getActivity());
            }
        }

        @Override
        public void onTrimChanged(long trimIn, boolean force) {
            // oneKey is the timeline duration plus the source start, and oneDuration is what is
            // left after the new trim-in. Timeline 6s with source start 2s gives oneKey 8s, and
            // trimIn 3s then gives 5s. At speed 2 without a curve, the range becomes start 3s with
            // duration 10s.
            long oneKey = timelineRange.getDurationL() + range.getStartTimeL();
            long oneDuration = oneKey - trimIn;
            // Only a forced change (force true) with a valid range and an existing clip rewrites
            // the asset; other calls just move the on-screen span at the end.
            if (force && isValidRange(trimIn, oneKey) && clip != null) {
                NvsVideoClip concreteClip = getTimelineController().getVideoClip(asset);
                if (concreteClip == null) {
                    return;
                }
                reportEdit("时长");
                // The playhead is parked at the clip's old in-point before the range changes.
                seekTimeline(clip.getInPoint(), 0, true);
                MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
                // With a valid bezier speed curve, both the start and the duration go through the
                // editor's speed mapping instead of linear scaling by speed.
                if (bezierSpeed != null && bezierSpeed.isValid()) {
                    long assetTime = computeAssetDuration(asset, trimIn);
                    range.setStartTime(assetTime);
                    long speedAdjustedDur = getTimelineController().getSpeedAdjustedPosition(asset, oneDuration);
                    range.setDuration(speedAdjustedDur);
                } else {
                    range.setStartTime(trimIn);
                    range.setDuration((long) (oneDuration * asset.speed));
                }
                // After the range changes, relative times are recomputed, the editor's active edit
                // state is dropped, tools and item views are refreshed, and the seek to the new
                // start is posted to the main thread rather than run now.
                getComposition().refreshAllRelativeAssetTime();
                getTimelineController().releaseEditor();
                timelineLayout.refreshEditTools();
                getEventBus().post(new RebuildAllItemView());
                MainHandler.getInstance().postOnMain(TrimInListener.this::seekToAssetStart);
            }
            // The display span updates on every call, forced or not, so the drag follows the
            // finger.
            TimeRange displayRange = TimeRange.fromMicrosecond(trimIn, oneDuration);
            updateTimelineRange(trimIn, displayRange, true, false);
            if (force) {
                refreshSelection();
            }

        }

        @Override
        public void onTrimTouched() {
            timelineLayout.showProgressPoint();
        }

        /**
         * Seeks to whatever asset is selected when the posted task runs, not the listener's own
         * asset.
         */
        private void seekToAssetStart() {
            if (editorContext != null && editorContext.getSelectedAsset() != null) {
                seekTimeline(getTimelineController().getAssetTimeRange(editorContext.getSelectedAsset()).getStartTimeL(), 0, true);
            }
        }
    }

    /**
     * Works on a copy set to the raw duration, then maps the given time through the speed curve;
     * the real asset's range is left alone.
     */
    private long computeAssetDuration(MediaAsset asset, long duration) {
        long assetRawDuration = timelineLayout.getAssetRawDuration(asset);
        MediaAsset newAsset = new MediaAsset();
        asset.copyProperty(newAsset);
        newAsset.getRange().setDuration(assetRawDuration);
        return getTimelineController().getSpeedAdjustedPosition(newAsset, duration);
    }

    /**
     * Same shape as TrimInListener, but only the duration changes, there is no check on the
     * captured clip, and no seek happens before the edit.
     */
    private class TrimOutListener implements TimelineSpanView.OnTrimOutChangeListener {
        public MediaAsset asset;
        public TimeRange range;
        public TimeRange timelineRange;
        NvsVideoClip clip;

        public TrimOutListener(MediaAsset asset) {
            this.asset = asset;
            this.range = asset.getRange();
            this.timelineRange = getTimelineController().getAssetTimeRange(asset);
            this.clip = getTimelineController().getVideoClip(asset);
        }

        @Override
        public void onTrimChanged(long trimOut, boolean force) {
            // The new timeline length is trimOut minus the source start: start 2s with trimOut 7s
            // gives 5s, stored as 7.5s at speed 1.5 when there is no curve.
            long inPoint = range.getStartTimeL();
            long oneDuration = trimOut - inPoint;
            if (force && isValidRange(inPoint, trimOut)) {
                NvsVideoClip concreteClip = getTimelineController().getVideoClip(asset);
                if (concreteClip == null) {
                    return;
                }
                reportEdit("时长");
                MediaAsset.BezierSpeed bezierSpeed = asset.getBezierSpeed();
                if (bezierSpeed != null && bezierSpeed.isValid()) {
                    long speedAdjustedDur = getTimelineController().getSpeedAdjustedPosition(asset, oneDuration);
                    range.setDuration(speedAdjustedDur);
                } else {
                    range.setDuration((long) (oneDuration * asset.speed));
                }
                editorContext.getComposition().refreshAllRelativeAssetTime();
                getTimelineController().releaseEditor();
                timelineLayout.refreshEditTools();
                getEventBus().post(new RebuildAllItemView());
                MainHandler.getInstance().postOnMain(TrimOutListener.this::seekToAssetEnd);
            }
            // Uses the range start after any rewrite; the display updates on every drag call.
            updateTimelineRange(range.getStartTimeL(), TimeRange.fromMicrosecond(range.getStartTimeL(), oneDuration), false, false);
            if (force) {
                refreshSelection();
            }

        }

        private void seekToAssetEnd() {
            if (editorContext != null && editorContext.getSelectedAsset() != null) {
                seekTimeline(getTimelineController().getAssetTimeRange(editorContext.getSelectedAsset()).getEndTimeL(), 0, true);
            }
        }

        @Override
        public void onTrimTouched() {
            timelineLayout.showProgressPoint();
        }


    }

    /**
     * Seeks without scrolling the timeline view.
     */
    public void seekTo(long pos, int someOp) {
        seekTimeline(pos, someOp, false);
    }

    /**
     *  @param refreshTimeline 是否同时滚动时间轴
     * */
    public void seekTimeline(long pos, int someOp, boolean refreshTimeline) {
        // Negative positions become 0, and nothing happens without a timeline. Positions past the
        // end are clamped, so 31s on a 30s timeline becomes 30s.
        if (pos < 0) {
            pos = 0;
        }
        if (getTimeline() == null) {
            return;
        }
        if (pos > getTimeline().getDuration()) {
            pos = getTimeline().getDuration();
        }
        NvsStreamingContext.getInstance().seekTimeline(getTimeline(), pos, 1, someOp);
        // The seek has already been issued; when the stored position already equals it, the store
        // and the scroll are both skipped.
        if (editorContext.getCurrentPosition() == pos) {
            return;
        }
        editorContext.setCurrentPosition(pos);
        if (refreshTimeline) {
            scrollToTime(pos);
        }
    }

    /**
     * The pixel offset is the position's share of the duration times the sequence width; 15s of
     * 30s on a 2000px sequence gives 1000. The jump flag is set only around the scroll.
     */
    public void scrollToTime(long timelinePosition) {
        if (timelineLayout == null || getTimeline() == null) {
            return;
        }
        int pixel = Math.round(((float) timelinePosition / getTimeline().getDuration()) * timelineLayout.getSequenceWidth());
        timelineLayout.setJumpTo(true);
        timelineLayout.scrollTo(pixel, 0);
        timelineLayout.setJumpTo(false);
    }

    public static interface ValueCallback<T> {
        void accept(T t);
    }

    /**
     * One dialog is made lazily and reused for every message.
     */
    protected void showLoading(LoadingType message) {

        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity());
        }
        progressDialog.showMessage(message.message);
    }

    protected void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same lazy single-instance pattern as showLoading, but with the text dialog.
     */
    private void showWaiting(LoadingType message) {
        if (waitingDialog == null) {
            waitingDialog = new TextShowDialog(getActivity());
        }
        waitingDialog.showText(message.message);
    }

    private void dismissWaiting() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    public String getEditorDirectory() {
        return getEditorContext().getComposition().editorDirectory;
    }

    /**
     * Both confirm and close just clear the selection.
     */
    public void setEmptyCloseCallback() {
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                getEventBus().post(SelectedAsset.createEmpty());
            }

            @Override
            public void close() {
                getEventBus().post(SelectedAsset.createEmpty());
            }
        });
    }

    public MediaAsset getSelectedAsset() {
        return getEditorContext().getSelectedAsset();
    }

    public VideoTextEntity getSelectedText() {
        return getEditorContext().getTextEntity();
    }

    public VideoEffects getEffects() {
        return getEditorContext().getVideoEffects();
    }

    public TemplateMediaAssetsComposition getComposition() {
        return getEditorContext().getComposition();
    }

    /**
     * Leaves both buses that registerBus joined.
     */
    private void unregisterBus() {
        getEventBus().unregister(this);
        EventBus.getDefault().unregister(this);
    }

    public void unregisterBusListeners() {
        unregisterBus();
    }

    /**
     * Checks only the editor bus before registering, but joins both that bus and the default one.
     */
    private void registerBus() {
        if (!getEventBus().isRegistered(this)) {
            getEventBus().register(this);
            EventBus.getDefault().register(this);
        }
    }

    public EventBus getEventBus() {
        return getEditorContext().getEventBus();
    }

    public boolean isPlaying() {
        return getEditorContext().isPlaying();
    }

    public boolean isPaused() {
        return getEditorContext().isPaused();
    }

    /**
     * Maps the playhead to the selected asset's source time: the span starts at getAssetStartTime
     * and lasts the composited time in seconds times 1e6. Start 10s, speed 2, source start 1s and
     * playhead 12s give 5s. It returns -1 when nothing is selected or the playhead is outside the
     * span.
     */
    private long toAssetTime(long timeL) {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) return -1;
        long startTime = getAssetStartTime();
        TimeRange timelineRange = TimeRange.fromMicrosecond(startTime, (long) (asset.getCompositedTime(getTimelineController()) * microsecondUnit));
        if (timelineRange.contains(timeL)) {
            return (long) ((timeL - startTime) * asset.speed + asset.range.getStartTimeL());
        }
        return -1;
    }

    /**
     * The span is showing time plus range duration, and only a playhead past its end is rejected.
     * Keyframe time is the playhead minus the showing time plus the range start: showing 4s, range
     * start 0 and playhead 6s give 2s.
     */
    public void addEffectKeyframe(VideoEffects fx) {
        long inPoint = fx.getShowingTimeL();
        long outPoint = fx.getShowingTimeL() + fx.range.getDurationL();
        if (getCurrentTime() > outPoint) {
            getActivity().showToast("关键帧范围不合法");
            return;
        }
        reportEdit("关键帧");
        List<Keyframe> keyframes = fx.keyframes;
        long timeL = getCurrentTime();
        int add_index = 0;
        for (Keyframe keyFrame : keyframes) {
            if (keyFrame.time * microsecondUnit > timeL) break;
            add_index++;
        }
        Keyframe newKeyframe = new Keyframe();
        newKeyframe.setTimeL(getCurrentTime() - inPoint + fx.range.getStartTimeL());
        if (fx.filter.isValid()) {
            newKeyframe.filterIntensity = fx.filter.intensity;
        }
        keyframes.add(add_index, newKeyframe);
        fx.sort();
        getTimelineController().applyEffect(fx, false);
        getEventBus().post(new RebuildAllKeyframeView());
    }


    /**
     * Forwards the result to each child handler, which forwards it on to its own children.
     */
    public void dispatchActivityResult(int requestCode, int result, Intent data) {
        if (childHandlers.isEmpty()) {
            return;
        }
        for (TimelineEditHandler<?> c2 : childHandlers) {
            c2.dispatchActivityResult(requestCode, result, data);
        }
    }


    /**
     * Each constant carries the message text the loading and waiting dialogs show; NONE carries an
     * empty message.
     */
    public enum LoadingType {
        Video_Cmp("第一次合并稍慢，请耐心等待"),
        Auto_Reg("翻译中，请稍等"),
        Add_Reg_Text("文字添加中，请稍等"),
        Style_Text("文字处理中，请稍等"),
        Book_Text("书单处理中，请稍等"),
        Split_Music("提取音频中，请稍等"),
        Video_Async("视频解析中，请稍等"),
        Video_Crop("视频裁剪中，请稍等"),
        Copy_Drafts("复制草稿中，请稍等"),
        Search_File("文件查询中，请稍等"),
        AI_TEXT("智能生成中..."),
        EXPORT_IMG("导出中..."),
        Matting_Text("抠图处理中，请稍等"),
        Vocal_Separation("人声分离中，请稍等"),
        Image_Fix("图片修复中，请稍等"),
        Importing("导入中..."),
        Login_Waiting("登陆中，请稍等"),
        Common_Waiting("处理中, 请稍后"),
        Audio_Separate_Waiting("音频分离中, 请稍后"),


        NONE("");
        public final String message;

        LoadingType(String message) {
            this.message = message;
        }
    }

}
