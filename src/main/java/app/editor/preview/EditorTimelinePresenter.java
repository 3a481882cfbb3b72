/*
 * Runs the template video editor screen. It builds a TemplateEditor around the composition and
 * passes it to the timeline player base. It then sends numeric function ids from menus to edit
 * handlers, creating most of them on first use. Every handler is added to childHandlers, so bus
 * unregistration and the playhead offsets from seekToTime reach all of them. A selection arrives
 * as a SelectedAsset event through handleEvent, is stored on the shared EditorContext, and opens
 * the main video menu, whose picks go to the crop handler. Edits change the composition model,
 * push the change into the engine through the timeline controller, and then re-seek or refresh so
 * the frame at the playhead is redrawn.
 */
package app.editor.preview;

import android.os.Build;
import android.text.TextUtils;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.HifiMusicFeedback;
import com.aldatro.video.model.ReConnectLiveWindowModule;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.AssetEditHandler;
import com.aldatro.video.ui.edit.handler.BackgroundCanvasHandler;
import com.aldatro.video.ui.edit.handler.CropHandler;
import com.aldatro.video.ui.edit.handler.EffectHandler;
import com.aldatro.video.ui.edit.handler.MusicHandler;
import com.aldatro.video.ui.edit.handler.OrderHandler;
import com.aldatro.video.ui.edit.handler.PinPAssetHandler;
import com.aldatro.video.ui.edit.handler.ProgressHandler;
import com.aldatro.video.ui.edit.handler.ShapeHandler;
import com.aldatro.video.ui.edit.handler.StickerHandler;
import com.aldatro.video.ui.edit.handler.TextHandler;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.TransitionHandler;
import com.aldatro.video.ui.edit.handler.VolumeSelectHandler;
import com.aldatro.video.ui.edit.handler.water.WatermarkingHandler;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.TimelineEditorLayout;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsLiveWindowExt;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import kotlin.Unit;

import display.DensityUtils;

import app.editor2.AspectRatio;
import app.editor2.CompositionHistory;
import app.editor2.ViewUtils;

import app.editor.ExportManager;
import app.editor.TemplateEditor;

import org.greenrobot.eventbus.EventBus;

import com.aldatro.video.ui.edit.handler.LutFilterHandler;

import app.file.FileUtil;

import timeline.EditorListener;
import timeline.TrackListener;

import log.Logger;

import media.MediaFileUtils;

import app.editor.handlers.SplitPanel;

import request.RequestParams;

import com.alibaba.android.arouter.launcher.ARouter;

import hms.ImageSegmenter;

import editor.EditorContext;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import util2.StringUtils;
import util.MainHandler;

/**
 * T is the track listener that the base class holds as listener, and the second base type argument
 * fixes the compositor to TemplateEditor.
 */
public class EditorTimelinePresenter<T extends TrackListener> extends TimelinePlayerBase<T, TemplateEditor> {
    private static final String TAG = "EditorTimelinePresenter";

    /**
     * Created by initMediaPicker before any other handler. It supplies the TemplateEditor used for
     * cover export and music reporting, and it receives picked media.
     */
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> mediaPickHandler;
    /**
     * The engine singleton, taken once. It is used to read the playhead, split, reconnect the live
     * window and export.
     */
    private final NvsStreamingContext streamingContext4 = NvsStreamingContext.getInstance();
    private TextHandler<Object> textEmojiHandler;
    private CropHandler<CropHandler.ContainerProvider> cropHandler;
    /**
     * Holds the BackgroundCanvasHandler created in initHandlers; its ratio callback is
     * onMaterialSelected.
     */
    private BackgroundCanvasHandler<BackgroundCanvasHandler.RatioListener> textHandler;

    private MusicHandler<Object> musicHandler;

    private StickerHandler<StickerHandler.HostView> bitmapHandler;
    private PinPAssetHandler<PinPAssetHandler.PinPHost> pinpHandler;

    private ShapeHandler<Object> shaperHandler;

    private EffectHandler<EffectHandler.EffectHost> effectHandler;
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> volumeHandler;
    /**
     * SplitPanel, built the first time function 5 runs.
     */
    private SplitPanel<Object> seekHandler;

    /**
     * LutFilterHandler, built the first time function 73 runs.
     */
    private LutFilterHandler<Object> animationHandler;

    /**
     * ProgressHandler, built the first time function 99 runs.
     */
    private ProgressHandler<Object> adjustHandler;

    private WatermarkingHandler<WatermarkingHandler.WatermarkingHost> watermarkHandler;


    private OrderHandler<Object> orderHandler;

    /**
     * Created in initHandlers; onClipSelected rebinds it whenever a clip is chosen.
     */
    private TransitionHandler<Object> transitionHandler;

    public EditorTimelinePresenter(EditorContext editorContext, NvsLiveWindowExt liveWindow,
                                   RelativeLayout container, TimelineEditorLayout timelineView, TemplateMediaAssetsComposition composition,
                                   Size playerSize, Size timelineSize, T listener) {
        // The TemplateEditor is built from the composition, live window, container and timeline
        // size, and becomes the base class's compositor. initHandlers runs last because the
        // handlers read listener and the timeline view, which super() has received.
        super(editorContext, new TemplateEditor(editorContext.getContext(), composition, liveWindow, container, timelineSize),
                liveWindow, container, timelineView, playerSize, timelineSize, listener);
        this.container = container;
        initHandlers();
    }

    /**
     * Scales one asset to fill or fit the live window's current pixel size, then has the engine
     * re-apply that asset. Callers run resetEditor afterwards to redraw.
     */
    private void applyFullScreenAsset(MediaAsset asset, boolean fullScreen) {
        getComposition().scaleToFullScree(asset, new Size(liveWindow.getWidth(), liveWindow.getHeight()), fullScreen);
        getTimelineController().refreshAsset(asset);
    }

    /**
     * Menu callback for the empty-selection menu pushed in onClipSelected; the picked index is
     * passed to the listener as a track.
     */
    private void applyMenuIndexToView(int index) {
        listener.setTrack(index);
    }

    /**
     * Menu callback for the VideoMain menu; every picked index goes to the crop handler.
     */
    private void applyMenuIndex(int index) {
        cropHandler.handleAction(index);
    }

    /**
     * Opens the crop panel only when neither it nor the background canvas panel already has a
     * content view, so an open panel is left as is. It then pushes the VideoMain menu for the
     * current selection. Nothing happens while the crop handler is still null, as it is when
     * initHandlers returned early.
     */
    private void showMainMenu(int index) {
        if (cropHandler != null) {
            if (cropHandler.getContentView() == null && textHandler.getContentView() == null) {
                cropHandler.showEditView(getSelected());
            }
            EditMenuManager.getInstance().pushMenu(FuncItemType.VideoMain, getSelected(), this::applyMenuIndex);
        }
    }

    /**
     * Segmentation is asynchronous. The image at the asset's resolved URL goes to ImageSegmenter,
     * and the result reaches onSegmentationResult together with the asset captured here, so a
     * later change of selection does not redirect it.
     */
    private void segmentPerson() {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return;
        int fileType = getFileType(selectedAsset);
        // only images can be segmented
        if (fileType == 2) {
            ImageSegmenter.getInstance().loadImageAndSegment(getActivity(), getComposition().getUrl(selectedAsset),
                    mlImageSegmentation -> onSegmentationResult(selectedAsset, mlImageSegmentation));
        } else {
            getActivity().showToast("暂不支持视频人像分割");
        }
    }

    /**
     * Dispatcher for function ids, and playback is paused before any of them runs. Most cases
     * build their handler once, add it to childHandlers so later bus and seek updates reach it,
     * and reuse it after that; the handler then shows its panel for the current selection.
     */
    private void activateFunction(int functionId) {
        pausePlaybackIfPlaying();
        switch (functionId) {
            case 32:
                // 画中画
                if (pinpHandler == null) {
                    // The picture-in-picture host gives the toolbar as its container, and the
                    // handler also gets the PInPView center view.
                    childHandlers.add(pinpHandler = new PinPAssetHandler<>(
                            editorContext,
                            listener.getTimelineView(),
                            createEditCallback((PinPAssetHandler.PinPHost) this::getPinpContainer, listener.getCenterView(EnumCenterItemType.PInPView))));
                }
                pinpHandler.showEditView(getSelected());
                break;

            case 25:
                if (effectHandler == null) {
                    // The effect host returns the toolbar and forwards any center view type to the
                    // listener.
                    childHandlers.add(effectHandler = new EffectHandler<>(editorContext, listener.getTimelineView(), createEditCallback(new EffectHandler.EffectHost() {
                        @Override
                        public RelativeLayout getContainer() {
                            return listener.getToolbar();
                        }

                        @Override
                        public ViewGroup getCenterItemView(EnumCenterItemType itemType) {
                            return listener.getCenterView(itemType);
                        }
                    }, listener.getCenterView(EnumCenterItemType.EffectView))));
                }
                effectHandler.showEditView(getSelected());
                break;

            case 73:

                if (animationHandler == null) {
                    childHandlers.add(animationHandler = new LutFilterHandler(editorContext, listener.getTimelineView(), createEditCallback(new EditorListener() {
                    })));
                }
                // The filter panel works on a clip: the one under the playhead.
                animationHandler.showEditView(new SelectedAsset(getTimelineController().getAssetAtPosition(getCurrentTime())));
                break;
            case 8:

                if (bitmapHandler == null) {
                    childHandlers.add(bitmapHandler = new StickerHandler<>(editorContext, listener.getTimelineView(), createEditCallback((StickerHandler.HostView) this::getBitmapContainer, listener.getCenterView(EnumCenterItemType.BitmapView))));
                }

                bitmapHandler.showEditView(getSelected());
                break;
            case 31:
                // 画面

                if (shaperHandler == null) {
                    childHandlers.add(shaperHandler = new ShapeHandler<>(editorContext, listener.getTimelineView(), createEditCallback(new EditorListener() {
                    }, listener.getCenterView(EnumCenterItemType.ShaperView))));
                }
                shaperHandler.showEditView(getSelected());
                break;

            case 5:
                if (seekHandler == null) {
                    childHandlers.add(seekHandler = new SplitPanel<>(editorContext, createEditCallback(new EditorListener() {
                    })));
                }

                // Splits at the position the engine reports for the timeline, not at the editor
                // context's position.
                long currentTime = streamingContext4.getTimelineCurrentPosition(getTimeline());
                seekHandler.splitAt(currentTime);

                break;

            case 21:
                ARouter.getInstance().build("/ui/other/SelectEditorFuncActivity").navigation();
                break;

            case 4:
                // 音乐

                if (musicHandler == null) {
                    childHandlers.add(musicHandler = new MusicHandler<>(editorContext, listener.getTimelineView(), listener.getScrollView(), createEditCallback(
                            new EditorCallbackWrapper(this),
                            listener.getCenterView(EnumCenterItemType.MusicView))));
                }

                musicHandler.showEditView(getSelected());
                break;

            case 3:
                if (textEmojiHandler == null) {
                    childHandlers.add(textEmojiHandler = new TextHandler<>(editorContext, listener.getTimelineView(), listener.getBottomBar(), createEditCallback(new EditorCallbackWrapper(this), listener.getCenterView(EnumCenterItemType.TextEmojiView))));
                }
                textEmojiHandler.showEditView(getSelected());
                break;

            case 12:
                if (volumeHandler == null) {
                    // Each volume change from this panel comes back through setClipVolume.
                    childHandlers.add(volumeHandler = new VolumeSelectHandler<>(editorContext, listener.getTimelineView(), createEditCallback((VolumeSelectHandler.VolumeCallback) this::setClipVolume)));
                }
                volumeHandler.showEditView(getSelected());
                break;

            case 109:
                //加水印

                if (watermarkHandler == null) {
                    childHandlers.add(watermarkHandler = new WatermarkingHandler(editorContext, listener.getTimelineView(), createEditCallback((WatermarkingHandler.WatermarkingHost) this::getWatermarkContainer, listener.getCenterView(EnumCenterItemType.WatermarkingView))));
                }
                // The fourth argument is true when the composition has no watermarks yet; the
                // current watermark comes from getWatermark.
                watermarkHandler.openPanelForEntity(getSelected(), getWatermark(),
                        0, functionId == 1 || getComposition().getWatermarks().isEmpty(), true);
                break;

            case 65:
                // The composition is written as JSON to the history singleton before navigation.
                // The cover editor opens for a result with request code 10082 and receives the
                // editor directory under the key type_template_file.
                CompositionHistory.Companion.getInstance().writeCompositionJson(getComposition());
                ARouter.getInstance()
                        .build("/ui/edit/ActivityCoverEditor")
                        .withString("type_template_file", getComposition().editorDirectory)
                        .navigation(getActivity(), 10082);
                break;

            case 64:
                // Simulates a tap one pixel off the screen centre: to the right when the playhead
                // is at zero, to the left otherwise. On a 1080 px wide screen that is x = 541 or x
                // = 539.
                if (getCurrentTime() == 0L) {
                    onTimelineTap(DensityUtils.getScreenWidth(getActivity()) / 2 + 1);
                } else {
                    onTimelineTap(DensityUtils.getScreenWidth(getActivity()) / 2 - 1);
                }
                break;


            case 53:

                if (orderHandler == null) {
                    // The order handler is also given mediaPickHandler, so both handlers share one
                    // asset handler.
                    childHandlers.add(orderHandler = new OrderHandler<>(editorContext, listener.getTimelineView(), mediaPickHandler, createEditCallback(new EditorListener() {
                    })));
                }
                orderHandler.showEditView(getSelected());

                break;

            case 49:  //填充背景

                // This handler comes from initHandlers, not lazy creation here; it is null only
                // when the listener was null at construction.
                if (textHandler != null) {
                    textHandler.showEditView(getSelected());
                }
                break;

            case 99:

                if (adjustHandler == null) {
                    childHandlers.add(adjustHandler = new ProgressHandler(editorContext,
                            listener.getTimelineView(), createEditCallback(new EditorListener() {
                    })));
                }
                adjustHandler.showEditView(getSelected());
                break;


            case 37:  // 处理人像分割


                segmentPerson();
                break;

        }
    }

    /* 获取底部显示的 pip 控件挂载的Toolbar容器*/
    private RelativeLayout getPinpContainer() {
        return listener.getToolbar();
    }

    private RelativeLayout getWatermarkContainer(){
        return listener.getBottomBar();
    }

    /* 获取底部显示的 bitmap 控件挂载的Toolbar容器*/
    private RelativeLayout getBitmapContainer(){
        return listener.getToolbar();
    }

    private RelativeLayout getEffectContainer() {
        return listener.getToolbar();
    }

    /**
     * Writes the volume into the selected asset's model and has the engine re-apply it on every
     * callback. Without a selection it does nothing.
     */
    private void setClipVolume(int volume, boolean finished) {
        if (getSelectedAsset() != null) {
            getSelectedAsset().volume = volume;
            getTimelineController().refreshAsset(getSelectedAsset());
        }
    }

    /**
     * Reports each attached track that has music and a non-empty hifiMusicId, with its duration
     * capped at the timeline's whole seconds. A 240 s track on a 95.7 s timeline is reported as
     * 95. Below Android N the stream path is skipped, feedbacks stays null and nothing is sent.
     * Any exception is logged and swallowed, so an export callback that calls this keeps running.
     */
    private void applyAttachedMusic() {
        try {
            TemplateEditor editor = mediaPickHandler.getTimelineController();
            List<HifiMusicFeedback> feedbacks = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                feedbacks = editor.composition.getAttachedMusic().stream().filter(e -> e.music != null && StringUtils.isNotEmpty(e.music.hifiMusicId)).map(e -> new HifiMusicFeedback(e.music.hifiMusicId, Math.min(e.music.duration, (int) editor.getTimelineDurationSeconds()))).collect(Collectors.toList());
            }
            if (feedbacks == null) return;
            getActivity().activityHelper.reportHifiMusic(feedbacks, new RequestParams(false, false, getActivity()));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * The base listeners go first, then every child handler, lazily built ones included. Last, the
     * process-wide CompositionHistory singleton is cleared.
     */
    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        for (TimelineEditHandler<?> handler : childHandlers) {
            if (handler != null) {
                handler.unregisterBusListeners();
            }
        }
        CompositionHistory.Companion.getInstance().clearHistory();
    }

    /**
     * Success is judged only by whether the PNG exists after saving. The foreground goes to a
     * random name under the editor directory's assets folder. On success the asset is re-pointed
     * to that file as an Asset-type path, re-applied in the engine and redrawn.
     */
    private void onSegmentationResult(MediaAsset selectedAsset, MLImageSegmentation mlImageSegmentation) {
        String path = FileUtil.joinPaths(getComposition().editorDirectory, "assets", FileUtil.generateRandomPngName());
        FileUtil.saveBitmapAsPng(mlImageSegmentation.foreground, path);
        File file = new File(path);
        if (file.exists()) {
            if (selectedAsset != null) {
                reportEdit("人像分割");
                selectedAsset.setRealPath(path, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
                getTimelineController().refreshAsset(selectedAsset);
                resetEditor();
            }
        } else {
            getActivity().showToast("分割失败");
        }
    }

    private void onMaterialSelected(AspectRatio ratio) {
        // Order matters: the new ratio is applied, the timeline rebuilt at the new canvas size (as
        // the puzzle presenter does), the frame is re-rendered, then playback resumes.
        applyCanvasRatio(ratio.getCode(), true);
        getTimelineController().build();
        resetEditor();
        resumePlayback();
    }

    /**
     * Announces the new layer as the selection and posts the composition as reset. Unless a cover
     * is being edited, it pushes the PINPItem menu, reusing the callback of the menu currently on
     * top.
     */
    private void postSelectedAsset(MediaAsset asset) {
        SelectedAsset event = new SelectedAsset(asset);

        EventBus.getDefault().post(event);

        EventBus.getDefault().post(new ResetCompositionEvent(getComposition()));

        if (!getComposition().isCover) {
            EditMenuManager.getInstance().pushMenu(FuncItemType.PINPItem, event, EditMenuManager.getInstance().getTopInfo().getCallback());
        }

    }

    /**
     * Crop handler callback that turns an asset into an overlay layer; a null asset or time range
     * is ignored. The menu is popped and the selection cleared first. The layer is sized to fit
     * the preview and starts at the range start converted from microseconds to seconds, so
     * 2,500,000 becomes 2.5.
     */
    private void insertLayerAsset(MediaAsset asset, TimeRange time) {

        if (asset == null || time == null) return;

        EditMenuManager.getInstance().goBack();
        EventBus.getDefault().post(SelectedAsset.createEmpty());

        reportEdit("切画中画");
        LayerAssetComposition layer = new LayerAssetComposition(asset, false);
        layer.size = ViewUtils.fitSize(asset, getTimelineController().getPreviewSize());
        layer.showingTime = time.getStartTimeL() / 1E06;
        editorContext.getComposition().layers.add(layer);
        getTimelineController().addLayer(layer);

        // Builds and shows the PinPAssetHandler right away. The selection events are queued on the
        // timeline view, so they go out after this call returns and after that panel exists.
        activateFunctionIndex(32);
        listener.getTimelineView().post(() -> postSelectedAsset(asset));
    }

    /**
     * A selection is required even when allAssets is true; without one it returns false and
     * changes nothing. A single resetEditor redraws once all assets are scaled.
     */
    public boolean applyFullScreenToAll( boolean allAssets, boolean fullScreen) {
        if (getSelectedAsset() == null) return false;
        if (allAssets) {
            List<MediaAsset> assets = getComposition().getAssets();
            for (MediaAsset asset : assets) {
                applyFullScreenAsset(asset, fullScreen);
            }
        } else {
            applyFullScreenAsset(getSelectedAsset(), fullScreen);
        }

        resetEditor();
        return true;
    }

    public void seekToTime(long time) {
        // The player moves to the time first, as TimelineSeekHandler.seekToTime does.
        seekTimeline(time, 0, false);
        // The offset is the playhead's share of the duration times the sequence width in pixels.
        // For example, 5 s on a 20 s timeline with a 2000 px sequence gives 500, and every child
        // handler receives it.
        int offset = Math.round(time / (float) getTimeline().getDuration() * timelineLayout.getSequenceWidth()); // 直接得到滑动的实际位移

        for (TimelineEditHandler<?> handler : childHandlers) {
            if (handler != null) {
                handler.onModeChanged(offset);
            }
        }
    }

    public void onAssetSelected(SelectedAsset event) {
        // Stored on the shared context before any check, so the selection is recorded even when no
        // menu opens.
        editorContext.setSelectedAsset(event);

        if (getSelectedAsset() != null) {
            // Only assets in the main asset list open the video menu; any other selected asset
            // stops here.
            if(!getComposition().getAssets().contains(getSelectedAsset())){
                return;
            }

            int type = getFileType(getSelectedAsset());
            if (type == 0) {
                showMainMenu(1);
            } else {
                showMainMenu(2);
            }
        }
    }

    /**
     * Seeks smoothly to the clip's out point. Any asset selection is cleared with an empty event
     * and a NONE menu. The clip index then goes to the transition handler: a visible panel is
     * rebuilt, and a hidden one is only rebound.
     */
    public void onClipSelected(MediaAsset asset, int index) {
        NvsClip clip = getTimelineController().getVideoClip(asset);
        if (clip != null) {
            seekTimeline(clip.getOutPoint(), 0, true);
        }
        if (getSelectedAsset() != null) {
            getEventBus().post(SelectedAsset.createEmpty());
            EditMenuManager.getInstance().pushMenu(FuncItemType.NONE, SelectedAsset.createEmpty(), this::applyMenuIndexToView);
        }
        if (transitionHandler != null) {
            if (transitionHandler.isShowing()) {
                transitionHandler.initViews(getSelected(), index);
            } else {
                transitionHandler.bindAsset(getSelected(), index);
            }
        }
    }

    /**
     * Re-seeks at the current playhead unless the engine is playing back.
     */
    @Override
    public void resetEditor() {
        if (getEngineState() == 3) {
            return;
        }
        NvsTimeline timeline = getTimeline();
        if (timeline == null) {
            return;
        }
        // Seeking to the engine's own playhead re-renders the current frame after model changes.
        // The timeline is read again before the listener's layout and time range are updated.
        long currentTime = streamingContext4.getTimelineCurrentPosition(timeline);
        seekTo(currentTime, 0);
        if (listener != null) {
            NvsTimeline timeline2 = getTimeline();
            if (timeline2 != null) {
                listener.refreshLayout();
                listener.setTimeRange(timeline2.getDuration(), getCurrentTime());
            }

        }
    }

    /**
     * Public entry to the dispatcher; insertLayerAsset also uses it.
     */
    public void activateFunctionIndex(final int index) {
        activateFunction(index);
    }

    /**
     * Forwards picked media to the asset handler for insertion at index; nothing happens before
     * initMediaPicker has run.
     */
    public void onMediaPicked(int index, List<LocalMedia.DeliveryModel> results, boolean fromSnapshot) {
        if (mediaPickHandler != null) {
            mediaPickHandler.insertAssets(index, results, fromSnapshot);
        }
    }

    /**
     * The timeline here is one created just for this export, so every outcome releases it; only
     * success reports attached music.
     */
    private void runTimelineExport(ExportManager manager, TemplateEditor templateEditor, NvsTimeline timeline, String coverFileName) {
        manager.setExportCallback(new ExportManager.ExportCallback() {
            @Override
            public void onSuccess(String assetId) {
                templateEditor.releaseTimeline(timeline);
                applyAttachedMusic();

            }

            @Override
            public void onFailure() {
                templateEditor.releaseTimeline(timeline);
            }

            @Override
            public void onCancel() {
                templateEditor.releaseTimeline(timeline);
            }
        });

        manager.exportTimeline(coverFileName, timeline, streamingContext4);

    }

    /**
     * Uses the music handler at the playhead once it exists. Until then the AttachedMusic is built
     * directly, starting at the playhead divided by microsecondUnit.
     */
    public void addBackgroundMusic(MediaFileUtils.FileInfo fileInfo, String text) {
        if (musicHandler != null) {
            musicHandler.addMusicAt(fileInfo, text, getCurrentTime());
        } else {
            reportEdit("添加音乐");
            MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
            attachedMusic.startTime = (double) getCurrentTime() / microsecondUnit;
            attachedMusic.musicTrimRange.setStartTime(0);
            // durationUs is treated as milliseconds here. When the picker gave no duration, the
            // engine's value is divided by 1000, the trim length multiplies it back by 1000, and
            // music.duration is rounded up to whole units. An engine duration of 3,500,000 stores
            // 3500, a trim length of 3,500,000 and a duration of 4.
            if (fileInfo.durationUs <= 0) {
                NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(fileInfo.path);
                if (avFileInfo != null) {
                    fileInfo.durationUs = avFileInfo.getDuration() / 1000;
                }
            }
            attachedMusic.musicTrimRange.setDuration(fileInfo.durationUs * 1000);
            attachedMusic.music.setUrl(fileInfo.path, getComposition().editorDirectory);
            attachedMusic.music.name = fileInfo.name;
            attachedMusic.music.hifiMusicId = fileInfo.tag;
            attachedMusic.music.duration = (int) Math.ceil((double) fileInfo.durationUs / 1e3);

            if (!TextUtils.isEmpty(text)) {
                // Lyrics text, when given, is formatted relative to the playhead.
                attachedMusic.musicText.formatLrcText(getCurrentTime(), text);
            }
            // The model changes first, then the engine, then a full refresh.
            getComposition().getAttachedMusic().add(attachedMusic);
            getTimelineController().addAttachedMusic(attachedMusic);
            refreshAll();
        }
    }

    /**
     * Releases the music picker, but only if the music handler was ever created.
     */
    public void resetMusic() {
        if (musicHandler != null) {
            musicHandler.getMusicPicker().release();
        }
    }

    /**
     * Does nothing before the media pick handler exists. With a cover asset, a separate timeline
     * is built for it and exported 400 ms later on the main thread through runTimelineExport.
     * Without one, the live timeline is exported through this presenter's compositor.
     */
    public void exportCover(final String assetId) {
        if (mediaPickHandler != null) {
            if (getComposition().coverAsset != null) {
                TemplateEditor editor = mediaPickHandler.getTimelineController();
                NvsTimeline timeline = editor.createTimelineForAsset(getComposition().coverAsset);
                ExportManager manager = new ExportManager(getActivity(), editor);
                MainHandler.getInstance().postOnMainDelayed(() -> runTimelineExport(manager, editor, timeline, assetId), 400);
            } else {
                ExportManager manager = new ExportManager(getActivity(), compositor);
                manager.exportTimeline(assetId, getTimeline(), streamingContext4);
                manager.setExportCallback(new ExportManager.ExportCallback() {
                    @Override
                    public void onSuccess(String assetId) {
                        applyAttachedMusic();
                    }

                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    @Override
    public void seekTimeline(long time, int index, boolean smooth) {
        // After the base seek, reports the requested time and the total duration to the playback
        // listener, when both it and a timeline exist.
        super.seekTimeline(time, index, smooth);
        if (playbackListener != null && getTimeline() != null) {
            playbackListener.onPlaybackProgress(time, getTimeline().getDuration());
        }
    }

    protected void initHandlers() {
        // Runs from the constructor. Without a listener nothing is created, and the crop, canvas
        // and text handlers stay null.
        if (listener == null) return;
        // The media picker goes in first, so it is the first child handler.
        initMediaPicker();

        //  裁剪面板
        childHandlers.add(cropHandler = new CropHandler<>(editorContext, this, listener.getTimelineView(), createEditCallback((CropHandler.ContainerProvider) this::getEffectContainer)));
        childHandlers.add(textHandler = new BackgroundCanvasHandler<>(editorContext, listener.getTimelineView(), createEditCallback((BackgroundCanvasHandler.RatioListener) this::onMaterialSelected)));
        childHandlers.add(textEmojiHandler = new TextHandler<>(editorContext, listener.getTimelineView(), listener.getBottomBar(), createEditCallback(new EditorCallbackWrapper(this), listener.getCenterView(EnumCenterItemType.TextEmojiView))));
        if (transitionHandler == null) {
            childHandlers.add(transitionHandler = new TransitionHandler<>(editorContext, listener.getTimelineView(), createEditCallback(new EditorListener() {
            })));
        }

        // The crop handler's layer callback is wired only after that handler exists.
        cropHandler.setAssetListener(this::insertLayerAsset);
    }

    protected void initMediaPicker() {
        childHandlers.add(mediaPickHandler = new AssetEditHandler(editorContext, createEditCallback((AssetEditHandler.AssetClickListener) this::onClipSelected)));
    }

    /**
     * True when any of the three handlers reports its flag; a handler not yet created counts as
     * idle.
     */
    public boolean hasActiveHandler() {
        boolean bitmapRunning = pinpHandler != null && pinpHandler.isSourceReady();
        boolean playerRunning = cropHandler != null && cropHandler.isCropReady();
        boolean stickerRunning = bitmapHandler != null && bitmapHandler.isMaskRunning();
        return bitmapRunning || playerRunning || stickerRunning;
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            onAssetSelected((SelectedAsset) event);
        } else if (event instanceof ReConnectLiveWindowModule) {
            // Reattaches the timeline to the live window and restores the cached playhead in the
            // context. It then updates the listener's range and seeks smoothly to that position.
            NvsTimeline timeline = getTimeline();
            streamingContext4.connectTimelineWithLiveWindowExt(timeline, liveWindow);

            editorContext.setCurrentPosition(((ReConnectLiveWindowModule) event).cachePlayPosition);
            if (listener != null) {
                listener.setTimeRange(timeline.getDuration(), getCurrentTime());
            }
            seekTimeline(((ReConnectLiveWindowModule) event).cachePlayPosition, 0, true);
        }
    }

    public void removeKeyframe(Keyframe asKeyframeAsset) {
        // Removes the keyframe from the first target that applies: the selected asset, then the
        // selected text, then the current effects. Effects qualify only when they support
        // keyframes. Asset keyframes are re-sorted after removal. Every branch taken ends with a
        // bus event to rebuild all keyframe views.
        if (getSelectedAsset() != null || getSelectedText() != null || (getEffects() != null && getEffects().supportKeyFrame())) {
            if (getSelectedAsset() != null) {
                getSelectedAsset().keyframes.remove(asKeyframeAsset);
                getSelectedAsset().sort();
                timelineLayout.updateKeyFrameForAsset(getSelectedAsset());
                getTimelineController().refreshAsset(getSelectedAsset());
            } else if (getSelectedText() != null) {
                getSelectedText().getKeyframes().remove(asKeyframeAsset);
                timelineLayout.updateKeyFrameForText(getSelectedText());
                getTimelineController().applyTextEntity(getSelectedText());
            } else if (getEffects() != null) {
                getEffects().getKeyframes().remove(asKeyframeAsset);
                timelineLayout.updateKeyFrameForEffect(getEffects());
                getTimelineController().removeRemoteEffect(getEffects());
            }
            getEventBus().post(new RebuildAllKeyframeView());
        }
    }

}
