/*
 * Runs a puzzle-image editor on top of a timeline player. It builds a VideoEffectsEditor as the
 * timeline controller, creates a set of child edit handlers, and routes bottom-bar action codes,
 * EventBus events and playhead moves to them. Edits such as deleting or replacing a puzzle cell
 * change the composition through PuzzleUtils and the timeline controller, then notify the listener
 * and post a SelectedAsset event that clears or moves the selection. Export grabs the frame at the
 * current time, saves it as a PNG on a background executor, then returns to the main thread to
 * bump a cached export counter and open a share dialog. Child handlers exist only if the listener
 * is set when the constructor runs, so each handler field read here is null-checked first.
 */
package app.editor.overlay;

import android.graphics.Bitmap;
import android.util.Size;
import android.widget.RelativeLayout;

import app.editor2.AspectRatio;
import app.editor2.CompositionHistory;
import config.ConfigManager;
import editor.EditorContext;
import app.editor3.VideoEffectsEditor;
import app.ui.effects.LutFilterHandler;
import org.greenrobot.eventbus.EventBus;
import app.file.FileUtil;
import app.editor.preview.TimelinePlayerBase;
import timeline.EditorListener;
import timeline.PlaybackListener;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.ExportVipCheckEvent;
import com.aldatro.video.model.ReConnectLiveWindowModule;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.BackgroundCanvasHandler;
import com.aldatro.video.ui.edit.handler.TextEditHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.puzzle.PuzzleUtils;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Puzzle;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ShareVideoDialog;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;

import log.Logger;

import java.util.List;

import util2.StringUtils;
import util.HashUtils;
import util.MainHandler;
import util.UserSession;

public class TimelinePuzzlePresenter<T extends PlaybackListener> extends TimelinePlayerBase<T, VideoEffectsEditor> {
    private static final String TAG = "TimelinePuzzlePresenter";
    /**
     * The handler fields below are all filled by initHandlers and stay null if the listener was
     * missing then.
     */
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> assetHandler;
    private BackgroundCanvasHandler<BackgroundCanvasHandler.RatioListener> overlayHandler;
    private PuzzleImgSelectHandler<Object> playbackHandler;
    private TextEditHandler<TextEditHandler.TextEditListener> textHandler;
    private LutFilterHandler<LutFilterHandler.LutHost> effectsHandler;
    private PuzzleImgParamsHandler transitionHandler;
    private StickerEditHandler filterHandler;
    private PuzzleImgEditHandler<PuzzleImgEditHandler.Deletable> syncHandler;

    public TimelinePuzzlePresenter(EditorContext editorContext, NvsLiveWindowExt liveWindowExt, RelativeLayout relativeLayout, TimelineEditorLayout timelineEditorLayout, TemplateMediaAssetsComposition composition, Size size, Size canvasSize, T editTarget) {
        // The timeline controller is built from the composition, the live window, the layout and
        // canvasSize. The base class receives size and canvasSize separately.
        super(editorContext, new VideoEffectsEditor(editorContext.getContext(), composition, liveWindowExt, relativeLayout, canvasSize), liveWindowExt, relativeLayout, timelineEditorLayout, size, canvasSize, editTarget);
        this.container = relativeLayout;
        // Handlers are created here only when this.listener is already non-null; otherwise every
        // handler field stays null and the actions that need one do nothing.
        initHandlers();
    }

    // Routes a bottom bar action code to the handler that serves it.
    private void dispatchAction(int action) {
        // Every action code, including ones not matched below, pauses playback first.
        pausePlaybackIfPlaying();
        if (action == 3) {
            TextEditHandler<TextEditHandler.TextEditListener> textEditPanel = this.textHandler;
            if (textEditPanel != null) {
                // Text editing is opened in mode 1 on the current selection.
                textEditPanel.setMode(1);
                this.textHandler.showEditView(getSelected());
            }
        } else if (action == 6) {
            // Collects the layers linked to the selected asset's layer composition; a null result
            // makes the delete action do nothing.
            List<LayerAssetComposition> LayerAssetCompositionList = PuzzleUtils.findLayers(getComposition(), getTimelineController().findLayerComposition(getSelectedAsset()));
            if (LayerAssetCompositionList != null) {
                getTimelineController().removeLayers(LayerAssetCompositionList);
                // The timeline is rebuilt only when updatePuzzle reports a change; updateLayers
                // then runs on the removed list either way.
                if (PuzzleUtils.updatePuzzle(getComposition())) {
                    getTimelineController().build();
                }
                PuzzleUtils.updateLayers(LayerAssetCompositionList);
                if (this.listener != null) {
                    ((timeline.PlaybackListener) this.listener).onCompositionChanged();
                }
                // Clears the selection because the selected cell no longer exists.
                getEventBus().post(SelectedAsset.createEmpty());
            }
        } else if (action == 8) {
            if (this.filterHandler != null) {
                this.filterHandler.showEditView(getSelected());
            }
        } else if (action == 9) {
            if (this.effectsHandler != null) {
                this.effectsHandler.initWithAsset(getSelected(), 0L);
            }
        } else if (action == 10) {
            if (this.overlayHandler != null) {
                this.overlayHandler.showEditViewWithoutVague(getSelected(), true);
            }
        } else if (action == 16) {
            if (this.transitionHandler != null) {
                this.transitionHandler.showEditView(getSelected());
            }
        } else if (action == 74) {
            // Opens a single-image picker; cancelling leaves the composition untouched.
            ScreenUtils.openSingleImagePickerPermission(getActivity(), 1, new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onResult(List<LocalMedia> list) {
                    try {
                        // An empty result list throws here and lands in the catch below, so
                        // nothing is replaced.
                        LocalMedia localMedia = list.get(0);
                        String localPath = localMedia.getLocalPath();
                        MediaAsset selectedAsset = getSelectedAsset();
                        // Replace the selected puzzle cell only when a different image was picked
                        if (!StringUtils.isEqual(getComposition().getUrl(selectedAsset), localPath)) {
                            LayerAssetComposition layerComposition = getTimelineController().findLayerComposition(selectedAsset);
                            // The old cell's rect is read before the asset is removed, so the new
                            // media is placed in the same slot.
                            Puzzle.PuzzleRect puzzleRect = PuzzleUtils.getPuzzleRect(layerComposition);
                            List<LayerAssetComposition> layerList = PuzzleUtils.findLayers(getComposition(), layerComposition);
                            // Order matters: remove the old asset, update the remaining layers and
                            // the puzzle, then add the new media into the saved rect.
                            getTimelineController().removeAsset(selectedAsset);
                            PuzzleUtils.updateLayers(layerList);
                            PuzzleUtils.updatePuzzle(getComposition());
                            LayerAssetComposition newComposition = PuzzleUtils.addMedia(getComposition(), localMedia, puzzleRect);
                            // If addMedia returns null, the old asset is already gone but no
                            // reset, refresh or selection event follows.
                            if (newComposition != null) {
                                stopAndReset();
                                ((timeline.PlaybackListener) listener).onCompositionChanged();
                                getTimelineController().refreshTimeline();
                                getEventBus().post(new SelectedAsset(newComposition.getAsset()));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the replace sequence is logged and swallowed; later steps
                        // are skipped.
                        Logger.error(TAG, e);
                    }
                }
            });
        } else if (action == 92 || action == 94 || action == 105) {
            // Codes 92, 94 and 105 share one handler; the code is passed through so it can tell
            // them apart.
            if (this.playbackHandler != null) {
                this.playbackHandler.bindAsset(getSelected(), action);
            }
        } else if (action == 93) {
            // Code 93 only clears the selection.
            getEventBus().post(SelectedAsset.createEmpty());
        }
    }

    /**
     * Its body is empty, so the asset click callback registered in initHandlers has no effect.
     */
    private static void ignoreAsset(MediaAsset mediaAsset, int i) {
    }

    /**
     * Runs on the main thread after the PNG is saved; joins the directory and name into the path
     * shared by the dialog.
     */
    private void showExportResultDialog(String dir, String fileName) {
        final String joinPaths = FileUtil.joinPaths(dir, fileName);
        dismissLoadingAsync();
        // Count exported puzzle images for the VIP limit check
        int count = getActivity().getCacheManager().getInt("puzzle_img_limit");
        getActivity().getCacheManager().putInt("puzzle_img_limit", count + 1);
        // Posted after the counter is written, so receivers reading the cache see the new count.
        EventBus.getDefault().post(new ExportVipCheckEvent());
        ShareVideoDialog shareVideoDialog = new ShareVideoDialog(getActivity());
        // The listener gets the same dialog instance so its cancel can dismiss it.
        shareVideoDialog.setCallback(new ExportDialogListener(this, joinPaths, shareVideoDialog));
        shareVideoDialog.showWithImage(joinPaths);
    }

    /**
     * Runs on the application executor, off the main thread, because writing the bitmap is
     * blocking work.
     */
    private void saveExtractedImage(Bitmap bitmap) {
        String tmpDownloadDir = FileUtil.getTmpDownloadDir();
        // The name comes from a hash of the current millisecond time, so two exports in the same
        // millisecond produce the same file name.
        String fileName = "extract_img_" + HashUtils.hash("" + System.currentTimeMillis()) + ".png";
        ScreenUtils.saveBitmap(getActivity(), bitmap, tmpDownloadDir, fileName);
        // The dialog is Android UI and must be created on the main thread.
        MainHandler.getInstance().postOnMain(() -> {
            this.showExportResultDialog(tmpDownloadDir, fileName);
        });
    }

    /**
     * Deferred through MainHandler after a delete so the removal finishes before the editor
     * resyncs.
     */
    private void resyncTimeline() {
        resetEditor();
    }

    /**
     * Ratio callback from the background canvas handler: applies the new ratio code, clears the
     * selection, rebuilds the timeline, and only then reapplies the puzzle config on the rebuilt
     * timeline.
     */
    private void onAssetChanged(AspectRatio aspectRatio) {
        applyCanvasRatio(aspectRatio.getCode(), false);
        EventBus.getDefault().post(SelectedAsset.createEmpty());
        getTimelineController().build();
        getTimelineController().applyPuzzle(ConfigManager.getInstance().getPuzzleConfig());
    }

    /**
     * Delete callback from the puzzle image edit handler; refreshes the selected shape in the
     * select handler.
     */
    private void onTrackRefresh() {
        if (this.playbackHandler != null) {
            this.playbackHandler.syncSelectedShape();
        }
    }

    public void onActionClick(int action) {
        dispatchAction(action);
    }

    /**
     * The string argument is not read; the image always comes from the current timeline position.
     */
    public void exportTimelineImage(String str) {
        // When the select handler says the limit tip applies and the user is not VIP, the purchase
        // prompt replaces the export.
        if (isHandlerActive() && !UserSession.getInstance().isVip()) {
            getActivity().showVipPurchase("puzzle_img");
        } else {
            showLoadingAsync(TimelineEditHandler.LoadingType.EXPORT_IMG);
            // Grabs the frame at the current time with a 1/1 rational passed to the SDK.
            Bitmap grabImageFromTimeline = NvsStreamingContext.getInstance().grabImageFromTimeline(getTimeline(), getCurrentTime(), new NvsRational(1, 1));
            if (grabImageFromTimeline != null) {
                JFTBaseApplication.instance.getExecutor().execute(() -> {
                    this.saveExtractedImage(grabImageFromTimeline);
                });
            } else {
                // A null grab just hides the loading state; no file is written and no dialog
                // opens.
                dismissLoadingAsync();
            }
        }
    }

    @Override
    public void resetEditor() {
        // Does nothing while getEngineState() returns 3.
        if (getEngineState() != 3) {
            if (getTimeline() != null) {
                // Seeks to the position the streaming context already holds, which redraws the
                // current frame without moving the playhead.
                seekTo(this.streamingContext.getTimelineCurrentPosition(getTimeline()), 0);
                if (this.listener != null && getTimeline() != null) {
                    ((timeline.PlaybackListener) this.listener).onPlaybackReset();
                    ((timeline.PlaybackListener) this.listener).updateDuration(getTimeline().getDuration(), getCurrentTime());
                }
            }
        }
    }

    /**
     * Creates eight child handlers, each wrapped by createEditCallback and appended to
     * childHandlers in this order; that order is the order used by the loops in
     * onTimelinePositionChanged and unregisterBusListeners. Only AssetEditHandler is built without
     * the listener's track container.
     */
    protected void initHandlers() {
        if (this.listener != null) {
            List<TimelineEditHandler<?>> list = this.childHandlers;
            AssetEditHandler assetEditHandler = new AssetEditHandler(this.editorContext, createEditCallback((AssetEditHandler.AssetClickListener) (mediaAsset, i) -> {
                ignoreAsset(mediaAsset, i);
            }));
            this.assetHandler = assetEditHandler;
            list.add(assetEditHandler);
            List<TimelineEditHandler<?>> list2 = this.childHandlers;
            BackgroundCanvasHandler backgroundCanvasHandler = new BackgroundCanvasHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback((BackgroundCanvasHandler.RatioListener) aspectRatio -> {
                onAssetChanged(aspectRatio);
            }));
            this.overlayHandler = backgroundCanvasHandler;
            list2.add(backgroundCanvasHandler);
            List<TimelineEditHandler<?>> list3 = this.childHandlers;
            PuzzleImgSelectHandler puzzleImgSelectHandler = new PuzzleImgSelectHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback(new EditorListener() {

            }));
            this.playbackHandler = puzzleImgSelectHandler;
            list3.add(puzzleImgSelectHandler);
            List<TimelineEditHandler<?>> list4 = this.childHandlers;
            TextEditHandler textEditPanel = new TextEditHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback(new TextEditHandler.TextEditListener() {
                @Override
                public void addEntity(VideoTextEntity videoTextEntity) {
                    // A new text entity becomes the selection through the event bus rather than a
                    // direct call.
                    EventBus.getDefault().post(new SelectedAsset(videoTextEntity));
                }

                @Override
                public void updateEntity(VideoTextEntity videoTextEntity) {
                }

                @Override
                public void removeEntity(VideoTextEntity videoTextEntity) {
                    // Deletion goes through a DeleteMediaAsset event with a null asset, so
                    // handleEvent takes the text-entity branch.
                    EventBus.getDefault().post(new DeleteMediaAsset(null, videoTextEntity));
                }

            }));
            this.textHandler = textEditPanel;
            list4.add(textEditPanel);
            List<TimelineEditHandler<?>> list5 = this.childHandlers;
            LutFilterHandler lutFilterHandler = new LutFilterHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback(new LutFilterHandler.LutHost() {
                @Override
                public void updateEffects(VideoEffects videoEffects) {
                    // updateEffects removes the given effect from the controller, while addEffects
                    // sets it.
                    getTimelineController().removeEffect(videoEffects);
                }

                @Override
                public void addEffects(VideoEffects videoEffects) {
                    getTimelineController().setEffect(videoEffects);
                }
            }));
            this.effectsHandler = lutFilterHandler;
            list5.add(lutFilterHandler);
            List<TimelineEditHandler<?>> list6 = this.childHandlers;
            PuzzleImgParamsHandler puzzleImgParamsHandler = new PuzzleImgParamsHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback(new EditorListener() {

            }));
            this.transitionHandler = puzzleImgParamsHandler;
            list6.add(puzzleImgParamsHandler);
            List<TimelineEditHandler<?>> list7 = this.childHandlers;
            StickerEditHandler stickerEditHandler = new StickerEditHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback(new EditorListener() {

            }));
            this.filterHandler = stickerEditHandler;
            list7.add(stickerEditHandler);
            List<TimelineEditHandler<?>> list8 = this.childHandlers;
            PuzzleImgEditHandler puzzleImgEditHandler = new PuzzleImgEditHandler(this.editorContext, ((timeline.PlaybackListener) this.listener).getTrackContainer(), createEditCallback((PuzzleImgEditHandler.Deletable) () -> {
                onTrackRefresh();
            }));
            this.syncHandler = puzzleImgEditHandler;
            list8.add(puzzleImgEditHandler);
            // Hides the bottom bar on every handler in childHandlers, including any the base class
            // added earlier.
            for (TimelineEditHandler<?> timelineEditHandler : this.childHandlers) {
                timelineEditHandler.setShowBottomBar(false);
            }
        }
    }

    /**
     * False when the select handler was never created.
     */
    public boolean isHandlerActive() {
        return this.playbackHandler != null && this.playbackHandler.shouldShowLimitTip();
    }

    public void onTimelinePositionChanged(long time) {
        // Maps a time to a pixel offset along the sequence: offset = time / duration × sequence
        // width. For example, time = 2,000,000 with duration 10,000,000 and width 1000 gives 200.
        // With zero duration the float result is NaN (time = 0) or Infinity, which Math.round turns
        // into 0 or Integer.MAX_VALUE.
        int round = Math.round(((float) time) / ((float) getTimeline().getDuration()) * ((float) this.timelineLayout.getSequenceWidth()));
        // Each child handler receives the same pixel offset through onModeChanged.
        for (TimelineEditHandler<?> timelineEditHandler : this.childHandlers) {
            if (timelineEditHandler != null) {
                timelineEditHandler.onModeChanged(round);
            }
        }
    }

    @Override
    public void unregisterBusListeners() {
        // The base class unregisters first, then each child, and last the shared composition
        // history is cleared so its entries do not outlive this editor.
        super.unregisterBusListeners();
        for (TimelineEditHandler<?> timelineEditHandler : this.childHandlers) {
            if (timelineEditHandler != null) {
                timelineEditHandler.unregisterBusListeners();
            }
        }
        CompositionHistory.Companion.getInstance().clearHistory();
    }

    public void onAssetSelected(SelectedAsset selectedAsset) {
        // The selection is stored in the shared editor context, where getSelectedAsset reads it.
        this.editorContext.setSelectedAsset(selectedAsset);
        if (getSelectedAsset() != null) {
            getComposition().getAssets().contains(getSelectedAsset());
        }
    }

    @Override
    public void handleEvent(BaseEvent baseEvent) {
        // The base class handles every event first; the branches below add puzzle-specific
        // handling.
        super.handleEvent(baseEvent);
        if (baseEvent instanceof SelectedAsset) {
            onAssetSelected((SelectedAsset) baseEvent);
        } else if (baseEvent instanceof ReConnectLiveWindowModule) {
            // Reattaches the timeline to the live window, then restores the cached position in the
            // context, the listener's duration display and the timeline seek, in that order.
            this.streamingContext.connectTimelineWithLiveWindowExt(getTimeline(), this.liveWindow);
            this.editorContext.setCurrentPosition(((ReConnectLiveWindowModule) baseEvent).cachePlayPosition);
            if (this.listener != null) {
                ((timeline.PlaybackListener) this.listener).updateDuration(getTimeline().getDuration(), getCurrentTime());
            }
            seekTimeline(((ReConnectLiveWindowModule) baseEvent).cachePlayPosition, 0, true);
        } else if (baseEvent instanceof DeleteMediaAsset) {
            DeleteMediaAsset deleteMediaAsset = (DeleteMediaAsset) baseEvent;
            // A media asset takes precedence; the text entity is removed only when no asset is
            // set.
            if (deleteMediaAsset.selectedMediaAsset != null) {
                getTimelineController().removeAsset(deleteMediaAsset.selectedMediaAsset);
            } else if (deleteMediaAsset.entity != null) {
                getTimelineController().removeTextEntity(deleteMediaAsset.entity);
            }
            // The resync is posted to run later on the main thread, while the selection is cleared
            // right away below.
            MainHandler.getInstance().postOnMain(() -> {
                resyncTimeline();
            });
            EventBus.getDefault().post(SelectedAsset.createEmpty());
        } else if (baseEvent instanceof TextHandler.TextEditEvent && this.textHandler != null && !this.textHandler.hasContentView()) {
            this.textHandler.showEditView(new SelectedAsset(((TextHandler.TextEditEvent) baseEvent).getEntity()));
        }
    }
}
