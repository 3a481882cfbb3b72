/*
 * Runs the puzzle timeline editor: it hands a TemplateEditor to the TimelinePlayerBase playback
 * machinery, keeps the timeline strip scrolled to the playback position, and turns menu picks,
 * selection events and trim drags into composition edits. While an asset is selected, durations,
 * progress and scroll offsets are measured against that asset's range rather than the whole
 * timeline, through the getTimelineDuration override and the selection checks in the playback
 * callbacks. The asset-action, canvas-ratio and volume handlers share editorContext and are
 * collected in childHandlers, so their bus listeners are released together. Layout replacement and
 * deletion change the composition through PuzzleUtils, then update the timeline controller, then
 * post a SelectedAsset event on the event bus.
 */
package app.puzzle;

import android.annotation.SuppressLint;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import editor.EditorContext;
import app.editor.ExportManager;
import app.editor.TemplateEditor;
import app.editor.preview.TimelinePlayerBase;
import timeline.PlaybackListener;
import app.editor2.AspectRatio;
import app.editor2.CompositionHistory;
import com.aldatro.video.ui.edit.handler.TransitionHandler;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ReConnectLiveWindowModule;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.BackgroundCanvasHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.VolumeSelectHandler;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.puzzle.PuzzleUtils;
import com.aldatro.video.ui.edit.view.ThumbSlideView;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.edit.view.TimelineSpanView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Puzzle;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import log.Logger;

import display.DensityUtils;

import util.MainHandler;

import util2.StringUtils;

import java.util.Collections;
import java.util.List;

public class TimelineEditorPresenter<T extends PlaybackListener> extends TimelinePlayerBase<T, TemplateEditor> {


    private static final String TAG = "TimelineEditorPresenter";
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> clipActionHandler;
    private TransitionHandler<TransitionHandler.TransitionListener> transitionHandler;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeHandler;
    private BackgroundCanvasHandler<BackgroundCanvasHandler.RatioListener> overlayHandler;
    /**
     * Stored by setPlayerMode and returned by getPlayerMode; it starts at 0.
     */
    @MediaAssetsComposition.PlayerMode
    private int playerMode = 0;

    /**
     * Engine singleton used here to reconnect the live window, read the engine's current position
     * for a timeline and run exports.
     */
    private final NvsStreamingContext streamingContext3 = NvsStreamingContext.getInstance();

    public TimelineEditorPresenter(EditorContext context, NvsLiveWindowExt liveWindow, RelativeLayout container, TimelineEditorLayout timelineLayout,
                                   TemplateMediaAssetsComposition composition, Size frameSize, Size canvasSize, T listener) {
        // The TemplateEditor is built from the same composition, live window, container and canvas
        // size and handed to the base class; initHandlers is called last and builds nothing when
        // listener is null.
        super(context, new TemplateEditor(context.getContext(), composition, liveWindow, container, canvasSize), liveWindow, container, timelineLayout, frameSize, canvasSize, listener);
        this.container = container;
        initHandlers();
    }

    @Override
    public void onPlaybackTimelinePosition(NvsTimeline timeline, long stamp) {
        // With no selection, progress is reported against the whole timeline; with a selection, it
        // is reported against the asset's range duration, and playback stops once the stamp
        // reaches it, e.g. a 3,000,000 range stops at stamp 3,000,000.
        MediaAsset asset = editorContext.getSelectedAsset();
        if (asset == null) {
            if (playbackListener != null) {
                playbackListener.onPlaybackProgress(stamp, timeline.getDuration());
            }
        } else {
            long duration = asset.getRange().getDurationL();
            if (playbackListener != null) {
                playbackListener.onPlaybackProgress(stamp, duration);
            }
            if (stamp >= duration) {
                stopPlayback();
            }
        }
        // The position is stored and the strip scrolled on every callback, including the one that
        // stopped playback.
        editorContext.setCurrentPosition(stamp);
        scrollToTime(stamp);
    }

    @Override
    public void onPlaybackPreloadingCompletion(NvsTimeline timeline) {
    }

    @Override
    public void scrollToTime(long stamp) {
        if(timelineLayout == null || getTimeline() == null) {
            return;
        }
        MediaAsset asset = editorContext.getSelectedAsset();
        // Maps time to pixels proportionally: stamp 2,000,000 on an 8,000,000 timeline with an 800
        // sequence width gives 200. With an asset selected, the same stamp is scaled against the
        // asset's range duration instead. A zero duration yields NaN or Infinity, which Math.round
        // turns into 0 or Integer.MAX_VALUE.
        int location = Math.round(stamp / (float) getTimeline().getDuration() * timelineLayout.getSequenceWidth());
        if (asset != null) {
            location = Math.round((stamp) / (float) asset.getRange().getDurationL() * timelineLayout.getSequenceWidth());
        }
        // The jump flag is set only for the length of this programmatic scroll.
        timelineLayout.setJumpTo(true);
        timelineLayout.scrollTo(location,0);
        timelineLayout.setJumpTo(false);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        // Base handling runs first; then selection events update the selected asset, and a
        // live-window reconnect reattaches the timeline, restores the cached position, refreshes
        // the listener's time range and force-seeks to that position.
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            onAssetSelected((SelectedAsset) event);
        } else if (event instanceof ReConnectLiveWindowModule) {
            streamingContext3.connectTimelineWithLiveWindowExt(getTimeline(), liveWindow);
            editorContext.setCurrentPosition(((ReConnectLiveWindowModule) event).cachePlayPosition);
            if (listener != null) {
                listener.setTimeRange(getTimeline().getDuration(), getCurrentTime());
            }
            seekTimeline(((ReConnectLiveWindowModule) event).cachePlayPosition,0, true);
        }
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        // Each child handler is released as well, skipping null entries, and the shared
        // CompositionHistory instance is cleared after that.
        for (TimelineEditHandler<?> itemHandler : childHandlers) {
            if(itemHandler == null) {
                continue;
            }
            itemHandler.unregisterBusListeners();
        }
        CompositionHistory.Companion.getInstance().clearHistory();
    }

    public void applyPlayerMode(@MediaAssetsComposition.PlayerMode int mode) {
        // Playback is reset only when PuzzleUtils reports that the mode differs from the
        // composition's; with a listener attached, the player then rewinds to 0 and reports zero
        // progress against getTimelineDuration.
        if(PuzzleUtils.isModeChanged(getComposition(), mode)) {
            stopAndReset();
        }
        if(listener != null) {
            seekTo(0,0);
            listener.onPlaybackProgress(0, getTimelineDuration());
        }
    }

    public void scrollHandlers(long stamp) {
        // Unlike scrollToTime, the offset is always scaled against the full timeline duration,
        // even when an asset is selected, and every non-null child handler gets the same x.
        int scrollerX = Math.round(stamp / (float) getTimeline().getDuration() * timelineLayout.getSequenceWidth());

        for (TimelineEditHandler<?> itemHandler : childHandlers) {
            if (itemHandler == null) {
                continue;
            }
            itemHandler.onModeChanged(scrollerX);
        }
    }

    public void onMenuItemSelected(int menuItem) {
        dispatchMenuItem(menuItem);
    }

    /**
     * 处理菜单项点击
     */
    private void dispatchMenuItem(int menuItem) {
        // Playback is paused before any action, including for ids that match no case and otherwise
        // do nothing.
        pausePlaybackIfPlaying();
        switch (menuItem) {
            case 10:// 比例
                if (overlayHandler != null) {
                    overlayHandler.showEditViewWithoutVague(getSelected(), true);
                }
                break;
            case 74:// 替换布局中的素材
                ScreenUtils.openAllPickerWithLimitPermission(
                        getActivity(), 0, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        try {
                            // Only the first picked item is used; an empty result throws and is
                            // caught below, like any other failure here, which is only logged.
                            LocalMedia localMedia = result.get(0);
                            String originPath = localMedia.getLocalPath();
                            MediaAsset oldAsset = getSelectedAsset();
                            // Picking the file already used by the selected asset leaves the
                            // composition untouched.
                            if (StringUtils.isEqual(getComposition().getUrl(oldAsset), originPath)) {
                                return;
                            }
                            LayerAssetComposition selectedLayer = getTimelineController().findLayerComposition(oldAsset);
                            // The slot rectangle is read before the old asset is removed, so the
                            // new media is placed in the same slot of the puzzle.
                            Puzzle.PuzzleRect rect = PuzzleUtils.getPuzzleRect(selectedLayer);

                            //获取所有子布局
                            List<LayerAssetComposition> layers = PuzzleUtils.findLayers(getComposition(), selectedLayer);
                            // Order matters: the old asset is removed, its collected child layers
                            // and the puzzle are updated, and only then is the new media added at
                            // the saved rectangle.
                            getTimelineController().removeAsset(oldAsset);
                            PuzzleUtils.updateLayers(layers);
                            PuzzleUtils.updatePuzzle(getComposition());

                            LayerAssetComposition newLayer = PuzzleUtils.addMedia(getComposition(), localMedia, rect);
                            // Playback reset, timeline refresh and selection of the new asset
                            // happen only when addMedia returned a layer.
                            if (newLayer != null) {
                                stopAndReset();
                                listener.onPlayStateChanged();
                                getTimelineController().refreshTimeline();
                                getEventBus().post(new SelectedAsset(newLayer.getAsset()));
                            }
                        } catch (Exception e) {
                            Logger.error(getTag(), e);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            case 6:// 删除布局
                // Collects the layers tied to the selected asset's layer; nothing happens if
                // PuzzleUtils returns null.
                List<LayerAssetComposition> layers = PuzzleUtils.findLayers(getComposition(), getTimelineController().findLayerComposition(getSelectedAsset()));
                if (layers != null) {
                    getTimelineController().removeLayers(layers);
                    // Layers are refreshed only when updatePuzzle reports a change; the removed
                    // layers are then passed to updateLayers and the selection is cleared.
                    if (PuzzleUtils.updatePuzzle(getComposition())) {
                        getTimelineController().refreshLayers();
                    }
                    PuzzleUtils.updateLayers(layers);
                    if (null != listener) {
                        listener.onPlayStateChanged();
                    }
                    getEventBus().post(SelectedAsset.createEmpty());
                }
                break;
            case 25:// 音量
                if(volumeHandler == null) {
                    // Created once on first use and added to childHandlers so it is released with
                    // the others; each pick rebinds it to the current asset's URL, volume and
                    // range.
                    childHandlers.add(volumeHandler = new VolumeSelectHandler<>(editorContext, listener.getTimelineView(), createEditCallback(this::setClipVolume)));
                }
                volumeHandler.bindAsset(getSelected(), getComposition().getUrl(getSelectedAsset()), getSelectedAsset().volume, getSelectedAsset().range);
                break;
            case 94:// 过渡
                if (transitionHandler == null) {
                    // Created once on first use; every pick rebinds it to the current selection,
                    // and an updated transition only notifies the listener.
                    transitionHandler = new TransitionHandler<>(editorContext, listener.getTimelineView(), createEditCallback(new TransitionHandler.TransitionListener() {
                            @Override
                            public void onTransitionUpdated() {
                                if (listener != null) {
                                    listener.onPlayStateChanged();
                                }
                            }
                        }));
                }
                transitionHandler.bindSelection(getSelected());
                break;
            case 93:// 取消选中
                // Posting an empty selection returns durations, progress and scrolling to
                // whole-timeline measures.
                getEventBus().post(SelectedAsset.createEmpty());
                break;
        }
    }

    private void setClipVolume(int volume,boolean enable) {
        // The new volume is written to the asset before the controller applies it; with no
        // selection the call does nothing.
        if(getSelectedAsset() != null) {
            getSelectedAsset().volume = volume;
            getTimelineController().applyVolume(getSelectedAsset());
        }
    }

    @Override
    public void resetEditor() {
        // Nothing is done in engine state 3 or without a timeline.
        if (getEngineState() == 3) {
            return;
        }

        if (getTimeline() == null) {
            return;
        }

        // Seeks to the position the engine currently reports for this timeline, then refreshes the
        // listener's layout and time range.
        seekTo(streamingContext3.getTimelineCurrentPosition(getTimeline()),0);

        if (listener != null && getTimeline() != null) {
            listener.refreshLayout();
            listener.setTimeRange(getTimeline().getDuration(), getCurrentTime());
        }
    }

    @Override
    public void setupTimeline() {
        MediaAsset currentAsset = editorContext.getSelectedAsset();
        // The strip shows only the selected asset, so nothing is set up without a selection;
        // thumbnail width is recomputed first from getTimelineDuration, which is that asset's
        // duration here.
        if (currentAsset == null) {
            return;
        }
        updateThumbnailWidth();
        timelineLayout.setData(getComposition(), Collections.singletonList(currentAsset), ScreenUtils.getScreenWidth(getActivity()) / 2, 1f, new TimelineEditorLayout.TimelineProvider() {
            @Override
            public long getDuration() {
                // Re-reads the selection on each call instead of using currentAsset, and falls
                // back to the whole timeline when nothing is selected.
                if (editorContext.getSelectedAsset() == null) {
                    return getTimeline().getDuration();
                }
                return editorContext.getSelectedAsset().getRange().getDurationL();
            }

            @Override
            public TimeRange getTextRange(VideoTextEntity caption) {
                return getTimelineController().getTextTimeRange(caption);
            }

            @Override
            public long[] getAssetDurations(MediaAsset asset) {
                // Playback length is the raw duration divided by speed and truncated to long, e.g.
                // raw 6,000,001 at speed 2 gives 3,000,000.
                long count = (long) (timelineLayout.getAssetRawDuration(asset) / asset.speed);
                return new long[]{count};
            }

            @Override
            public TimeRange getAssetRange(MediaAsset asset) {
                TimeRange assetTimeRange = getTimelineController().getAssetTimeRange(asset);
                // In play order 1 the range is rebased to start at 0 and keeps only its duration;
                // otherwise the controller's range is returned as is.
                if (getComposition().getPuzzle().getPlayOrder() == 1) {
                    return new TimeRange(0.0, assetTimeRange.getDuration());
                }
                return assetTimeRange;

            }

            @Override
            public long getCurrentPosition() {
                // Negative current times are clamped to 0.
                return Math.max(0L, getCurrentTime());
            }

            @Override
            public boolean isTransitionSet(int position) {
                // This strip never reports a transition as set.
                return false;
            }
        });

        timelineLayout.setThumbnailTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // The detector is built on the first touch and reused; returning true consumes
                // every touch on the thumbnails.
                if (gestureDetector == null) {
                    gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            // A single tap toggles selection: if currentAsset, captured when
                            // setupTimeline ran, is already selected, an empty selection is
                            // posted; otherwise that asset is selected.
                            SelectedAsset selected = new SelectedAsset(currentAsset);
                            SelectedAsset result = editorContext.getSelectedAsset() == currentAsset ? SelectedAsset.createEmpty() : selected;
                            getEventBus().post(result);
                            return super.onSingleTapUp(e);
                        }
                    });
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        TimeRange range = getTimelineController().getAssetTimeRange(currentAsset);

        // A position past the asset's end is pulled 10000 before the end, inside the range: for a
        // range ending at 5,000,000 and a current time of 6,000,000 the timeline seeks to
        // 4,990,000. A position before the start is left as is and no progress is reported.
        if (!range.contains(getCurrentTime())) {
            //更新时间显示
            if (getCurrentTime() >= range.getEndTimeL()) {
                seekTimeline(range.getEndTimeL() - 10000,0, true);
                if (playbackListener != null) {
                    playbackListener.onPlaybackProgress(range.getEndTimeL() - 10000, currentAsset.getRange().getDurationL());
                }
            }
        } else {
            if (playbackListener != null) {
                playbackListener.onPlaybackProgress(getCurrentTime(), currentAsset.getRange().getDurationL());
            }
        }


        // In play order 1 the player jumps to the asset's start while the strip scrolls to 0,
        // matching getAssetRange, which rebases this asset to start at 0.
        if (getComposition().getPuzzle().getPlayOrder() == 1) {
            seekTo(range.getStartTimeL(),0);
            scrollToTime(0);

            if (playbackListener != null) {
                playbackListener.onPlaybackProgress(getCurrentTime(), currentAsset.getRange().getDurationL());
            }
        }

    }

    @Override
    public long getCurrentTime() {
        return super.getCurrentTime();
    }

    protected void initHandlers() {
        // Without a listener there is no timeline view to pass, so no handlers are built;
        // clipActionHandler is created first and the overlay handler second, and both are tracked
        // in childHandlers.
        if (listener == null) {
            return;
        }
        initClipActionHandler();
        childHandlers.add(overlayHandler = new BackgroundCanvasHandler<>(editorContext, listener.getTimelineView(),
                createEditCallback(this::onOverlayChanged)));
    }

    protected void initClipActionHandler() {
        // Clip callbacks from this handler arrive in onClipAction.
        childHandlers.add(clipActionHandler = new AssetEditHandler<AssetEditHandler.AssetClickListener>(editorContext, createEditCallback(this::onClipAction)));
    }

    public void onAssetSelected(SelectedAsset assetSelected) {
        // Stores the new selection in the shared editorContext, which the duration, progress and
        // scroll methods read.
        editorContext.setSelectedAsset(assetSelected);
        if (getSelectedAsset() != null && getComposition().getAssets().contains(getSelectedAsset())) {
        }
    }

    private void updateThumbnailWidth() {
        // Width is the scaled timeline duration plus one screen width; with an asset selected, the
        // duration is that asset's.
        int thumbnailWidth = ScreenUtils.scaleToInt(getTimelineDuration(), getActivity()) + DensityUtils.getScreenWidth(getActivity());
        timelineLayout.getTimelineItemView().setItemWidth(thumbnailWidth);
    }

    public void onClipAction(MediaAsset asset, int menuId) {
        // Seeks to the clip's out point when the controller has a clip for the asset; then, if
        // something is selected, it clears the selection and pushes an empty menu whose picks
        // route back to onMenuItemSelected.
        NvsClip clip = getTimelineController().getVideoClip(asset);
        if (clip != null) {
            seekTimeline(clip.getOutPoint(),0, true);
        }

        if (getSelectedAsset() != null) {
            getEventBus().post(SelectedAsset.createEmpty());
            EditMenuManager.getInstance().pushMenu(FuncItemType.NONE, SelectedAsset.createEmpty(), this::onMenuItemSelected);
        }
    }

    public void setPlayerMode(@MediaAssetsComposition.PlayerMode int playerMode) {
        this.playerMode = playerMode;
    }

    public void applyCover(String coverPath) {
        if (clipActionHandler == null) {
            return;
        }
        // With a cover asset, a separate timeline is built for it and exported after a 400 delay
        // on the main thread; otherwise the current timeline is exported with the inherited
        // compositor.
        if (getComposition().coverAsset != null) {
            NvsTimeline timeline = clipActionHandler.getTimelineController().createTimelineForAsset(getComposition().coverAsset);
            ExportManager compositor = new ExportManager(getActivity(), clipActionHandler.getTimelineController());
            MainHandler.getInstance().postOnMainDelayed(() -> playCoverEffect(compositor, timeline, coverPath), 400);
        } else {
            new ExportManager(getActivity(), compositor).exportTimeline(coverPath, getTimeline(), streamingContext3);
        }
    }

    private void playCoverEffect(ExportManager compositor, NvsTimeline timeline, String coverPath) {
        compositor.setExportCallback(new ExportManager.ExportCallback() {
            @Override
            public void onSuccess(String outputPath) {
                // The preview timeline is released once the export completes, fails or is cancelled.
                clipActionHandler.getTimelineController().releaseTimeline(timeline);
            }

            @Override
            public void onFailure() {
                clipActionHandler.getTimelineController().releaseTimeline(timeline);
            }

            @Override
            public void onCancel() {
                clipActionHandler.getTimelineController().releaseTimeline(timeline);
            }
        });
        compositor.exportTimeline(coverPath, timeline, streamingContext3);
    }

    @Override
    protected void bindThumbSlide(MediaAsset asset, ThumbSlideView slideView) {
        // Nothing is bound unless both an asset and a slide view are given.
        if (asset == null || slideView == null) {
            return;
        }
        slideView.setmOnTrimInChangeListener(new TimelineSpanView.TrimInListener() {
            @Override
            public void onTrimChanged(long position, boolean fromUser) {
                // Only user drags edit the range; programmatic position updates are ignored.
                if (fromUser) {
                    TimeRange assetRange = asset.getRange();
                    // The end stays fixed at the asset's source start plus its timeline duration,
                    // and the new timeline duration is scaled by speed into the stored range.
                    // Example: start 1,000,000 and timeline duration 4,000,000 give an end of
                    // 5,000,000; dragging to 2,000,000 leaves 3,000,000, stored as 6,000,000 at
                    // speed 2.
                    long end = assetRange.getStartTimeL() + getTimelineController().getAssetTimeRange(asset).getDurationL();
                    long duration = end - position;
                    if (isValidRange(position, end)) {
                        assetRange.setStartTime(position);
                        assetRange.setDuration((long) (duration * asset.speed));
                        PuzzleUtils.applyTrim(editorContext.getComposition(), getTimelineController().findLayerComposition(getSelectedAsset()), false);
                        // After trimming, the editor is released and the strip rebuilt; the seek
                        // is posted to run on the main thread after this callback.
                        getTimelineController().releaseEditor();
                        setupTimeline();
                        refreshThumbs();
                        MainHandler.getInstance().postOnMain(this::seekToTrimStart);
                    }
                }
            }

            private void seekToTrimStart() {
                // Seeks to the selected asset's start as the controller now reports it, and skips
                // the seek if the selection has been cleared.
                if (editorContext != null && editorContext.getSelectedAsset() != null) {
                    seekTimeline(getTimelineController().getAssetTimeRange(editorContext.getSelectedAsset()).getStartTimeL(),0, true);
                }
            }

            @Override
            public void onTrimFinished() {

            }
        });
        slideView.setmOnTrimOutChangeListener(new TimelineSpanView.TrimOutListener() {

            @Override
            public void onTrimChanged(long position, boolean fromUser) {
                if (fromUser) {
                    TimeRange assetRange = asset.getRange();

                    long start = assetRange.getStartTimeL();
                    // The start stays fixed and the dragged position becomes the end, e.g. start
                    // 1,000,000 and position 3,000,000 give 2,000,000, stored as 4,000,000 at
                    // speed 2; applyTrim gets true for this side.
                    long duration = position - start;
                    if (isValidRange(start, position)) {
                        assetRange.setDuration((long) (duration * asset.speed));
                        PuzzleUtils.applyTrim(editorContext.getComposition(), getTimelineController().findLayerComposition(getSelectedAsset()), true);
                        getTimelineController().releaseEditor();
                        setupTimeline();
                        refreshThumbs();
                        MainHandler.getInstance().postOnMain(this::seekToTrimEnd);
                    }
                }
            }

            private void seekToTrimEnd() {
                if (editorContext != null && editorContext.getSelectedAsset() != null) {
                    // Lands on the new end of the selected asset's range.
                    seekTimeline(getTimelineController().getAssetTimeRange(editorContext.getSelectedAsset()).getEndTimeL(),0, true);
                }
            }

            @Override
            public void onTrimFinished() {

            }
        });
    }

    public int getPlayerMode() {
        return playerMode;
    }

    @Override
    public void seekTo(long offset, int mode) {
        super.seekTo(offset,mode);
    }

    @Override
    public void seekTimeline(long offset, int mode, boolean force) {
        super.seekTimeline(offset, mode, force);
        // Progress uses the requested offset, not a position read back from the engine, against
        // getTimelineDuration, so it is asset-relative while an asset is selected; nothing is
        // reported without a timeline.
        if(this.playbackListener != null) {
            if(getTimeline() != null) {
                playbackListener.onPlaybackProgress(offset,getTimelineDuration());
            }
        }
    }

    @Override
    public long getTimelineDuration() {
        // While an asset is selected, its range duration replaces the timeline's, which changes
        // thumbnail width, progress totals and the value applyPlayerMode reports.
        MediaAsset asset = editorContext.getSelectedAsset();
        if (asset != null) {
            return asset.getRange().getDurationL();
        }
        return super.getTimelineDuration();
    }

    private void onOverlayChanged(AspectRatio ratio) {
        // The ratio code is applied, then the puzzle and timeline are refreshed, the rect refresh
        // event is queued 300 later on the main thread, and playback resumes.
        applyCanvasRatio(ratio.getCode(),false);
        PuzzleUtils.refreshPuzzle(getComposition());
        getTimelineController().refreshTimeline();
        MainHandler.getInstance().postOnMainDelayed(new RefreshRectPositionTask(this), 300);
        resumePlayback();
    }

    /**
     * Static so the picker callback inside dispatchMenuItem can log under this tag.
     */
    static String getTag() {
        return TAG;
    }
}
