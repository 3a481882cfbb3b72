/*
 * Manages picture-in-picture layers on the editor timeline. It adds them from picked media,
 * copies, splits and replaces them, captures a frame for cropping, and segments a subject out of
 * the media. It also routes menu ids to a set of child edit panels. showEditView is the entry
 * point: it pushes the main PiP menu with handleAction as its callback, builds the child panels
 * once, and opens the picker when the composition has no layers yet. Each new or changed layer is
 * written to the composition's layers list, given an item config through createConfigWithDefaults,
 * and then passed to the timeline controller with addLayer or refreshAsset. Trim ranges are in
 * source time, and timeline lengths are source time divided by the asset's speed, so most methods
 * convert between the two.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import app.editor.TemplateEditor;

import app.editor.handlers.BlendPanel;
import app.editor.handlers.FlipHandler;
import app.editor.handlers.RotateHandler;

import app.overlay.MaskHandler;
import app.overlay.OpacityHandler;

import hms.ImageSegmenter;

import app.network2.ApiConfig;

import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MagicEffect;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsClip;

import editor.EditorContext;

import app.file.FileUtil;

import log.Logger;

import media.MediaFileUtils;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import app.editor2.CropUtils;
import app.editor2.EditorItemType;
import app.editor2.IconCacheManager;
import app.editor2.ObjectMatting;
import app.editor2.ViewUtils;

import tracking.FollowTrackHandler;

import util.MainHandler;

import util2.StringUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * The host type must be a PinPHost so that getLayoutContainer can hand the mask panel a container
 * layout.
 */
public class PinPAssetHandler<T extends PinPAssetHandler.PinPHost> extends BaseTimelineItemHandler<T> {
    /**
     * Image picker used by menu id 80; it is built in the constructor because it needs the
     * activity.
     */
    private final ObjectMatting fileHelper;

    /**
     * Child panels are kept under these field names. Most are built once by initHandlers and added
     * to childHandlers; filterHandler and animHandler are built lazily in handleAction. All of
     * them are null until then, which is why handleAction checks each one before use.
     */
    private VolumeSelectHandler<VolumeSelectHandler.VolumeCallback> cutHandler;
    private AnimationHandler<Object> pinPSaveHandler;
    private OpacityHandler<Object> volumeHandler;
    private BlendPanel<Object> speedHandler;
    private ChromaKeyHandler<Object> transitionHandler;
    private MaskHandler<MaskHandler.MaskHost> maskHandler;
    private TransformPopup<Object> trackHandler;
    private SpeedPopup<SpeedPopup.PlaybackController> cropHandler;
    private ParamsAdjustView<Object> animHandler;
    private LutFilterHandler<Object> keyframeHandler;
    private FollowTrackHandler<Object> filterHandler;
    private FlipHandler<EditorListener> replaceHandler;
    private RotateHandler<EditorListener> effectHandler;

    public PinPAssetHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> editListener) {
        super(editorContext, parentLayout, editListener);
        fileHelper = new ObjectMatting(getActivity());
    }

    /**
     * Builds the timeline item for an image layer, starting at the current time and lasting the
     * range's duration unscaled, because images take no speed here. Unlike addVideoLayer it
     * requests no thumbnail.
     */
    private ItemView.ItemConfig addImageLayer(LayerAssetComposition layerAsset) {
        MediaAsset asset = layerAsset.asset;
        TimeRange editRange = asset.getRange();
        String mediaPath = getComposition().getUrl(asset);

        String mediaUri = FileUtil.getFileKey(mediaPath);
        ItemView.ItemConfig config = createConfigWithDefaults(mediaUri, mediaPath, getCurrentTime(), editRange.getDurationL(), layerAsset, true, EditorItemType.LAYER, buildLayerListener(layerAsset));

        resetEditor();
        selectAssetItem(config.owner, asset);

        return config;
    }

    private ItemView.ItemConfig addVideoLayer(LayerAssetComposition layerAsset) {
        MediaAsset asset = layerAsset.asset;
        TimeRange mediaRange = asset.getRange();
        String mediaPath = getComposition().getUrl(asset);
        String mediaUri = FileUtil.getFileKey(mediaPath);

        // The timeline length is the source range duration divided by speed: a 4,000,000 range at
        // speed 2 takes 2,000,000 on the timeline.
        ItemView.ItemConfig config = createConfigWithDefaults(mediaUri, mediaPath, getCurrentTime(), (long) (mediaRange.getDurationL() / asset.speed), layerAsset, true, EditorItemType.LAYER, buildLayerListener(layerAsset));

        resetEditor();
        selectAssetItem(config.owner, asset);

        // The thumbnail is fetched asynchronously at half of the range's duration, and
        // setLayerBitmap applies it to the item's owner view when it arrives.
        IconCacheManager.getInstance().loadIcon(getComposition().getUrl(asset), mediaRange.getDurationL() / 2, bitmap -> setLayerBitmap(config, bitmap));
        return config;
    }

    // 添加画中画
    private void addLayerFromPath(String path, long suggestedDurationMs) {
        // A zero or negative suggested duration falls back to 3000 ms.
        if (suggestedDurationMs <= 0) {
            suggestedDurationMs = 3000L;
        }
        reportEdit("添加画中画");
        // The initial range is given suggestedDurationMs divided by 1000.0, so 4500 ms passes 4.5
        // as the length.
        MediaAsset asset = new MediaAsset(path, new TimeRange(0, suggestedDurationMs / 1000.0), getComposition().editorDirectory, MediaAsset.AssetType.PINP);
        LayerAssetComposition layerComposition = new LayerAssetComposition(asset, false);
        // New layers are sized to fit the preview and start at half scale; splitAtPlayhead applies
        // the same treatment to its right piece.
        layerComposition.size = ViewUtils.fitSize(asset, getTimelineController().getPreviewSize());
        layerComposition.asset.metadata.scale = 0.5f;
        // The layer joins the composition list before its item view is built and before the
        // controller's addLayer, the same order copyLayer and splitAtPlayhead use.
        getComposition().layers.add(layerComposition);
        // showingTime is the current time divided by 1,000,000, so 2,500,000 becomes 2.5.
        layerComposition.showingTime = getCurrentTime() / 1000000D;
        if (MediaAsset.MediaType.IMAGE == asset.getMediaType()) {
            // Image layers always get a fixed range duration of 3,000,000, whatever
            // suggestedDurationMs was.
            asset.range.setDuration(3000000L);
            addImageLayer(layerComposition);
        } else {
            addVideoLayer(layerComposition);
        }

        getTimelineController().addLayer(layerComposition);

    }

    /**
     * Opens the picker for a single item and uses only the first result, with its real path and
     * reported duration. An exception while adding is caught and logged inside the callback.
     */
    private void pickMedia() {
        ScreenUtils.openAllPickerWithPreviewPermission(getActivity(), 1, true, false, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {

                try {
                    if (result != null && result.size() > 0) {
                        LocalMedia media = result.get(0);
                        PinPAssetHandler.addLayerFrom(PinPAssetHandler.this, media.getRealPath(), media.getDuration());
                    }
                } catch (Exception ex) {

                    Logger.logException(PinPAssetHandler.this.logTag4, ex);
                }

            }

            // Cancelling the picker leaves the composition unchanged.
            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Duplicates the selected layer by a JSON round trip into a new LayerAssetComposition under
     * the editor directory. The copy is placed at the current time, not at the original's
     * position, and the selected asset's media type decides whether an image or video item is
     * built.
     */
    private void copyLayer() {
        if (getSelectedAsset() == null) {
            return;
        }
        LayerAssetComposition layerComp = getTimelineController().findLayerComposition(getSelectedAsset());
        if (layerComp == null) {
            return;
        }
        reportEdit("复制画中画");

        com.google.gson.JsonObject json = (com.google.gson.JsonObject) layerComp.toJson();
        LayerAssetComposition copy = new LayerAssetComposition(json, editorContext.getComposition().editorDirectory);
        editorContext.getComposition().layers.add(copy);
        copy.showingTime = getCurrentTime() / 1000000D;
        if (MediaAsset.MediaType.IMAGE == getSelectedAsset().getMediaType()) {
            addImageLayer(copy);
        } else {
            addVideoLayer(copy);
        }
        getTimelineController().addLayer(copy);
    }

    /**
     * Images go straight to the cropper with their own file. For video, a loading indicator is
     * shown and saveFrame runs on the application executor, which posts back to the main thread
     * when done.
     */
    private void captureFrame(long requestedTime) {
        TemplateEditor currentComposition = getTimelineController();
        if (currentComposition == null) {
            return;
        }
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null) {
            return;
        }
        if (mediaAsset.getMediaType() == MediaAsset.MediaType.IMAGE) {
            // Both crop paths use request code 10021, so the crop result comes back under the same
            // code for images and videos.
            CropUtils.Companion.startCrop(getActivity(), getComposition().getUrl(mediaAsset), "", 10021);
            return;
        }
        showLoadingAsync(TimelineEditHandler.LoadingType.NONE);
        JFTBaseApplication.instance.getExecutor().execute(() -> saveFrame(currentComposition, mediaAsset, requestedTime));

    }


    /**
     * 分割滑块
     */
    private void splitAsset(boolean leftSide) {
        // With leftSide true, the part from the playhead to the end is kept and the layer moves to
        // start at the playhead. With false, the part from the clip start to the playhead is kept.
        // In both cases the same asset is trimmed in place and no layer is added.
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null) {
            return;
        }
        LayerAssetComposition layerAsset = getTimelineController().findLayerComposition(mediaAsset);
        if (layerAsset == null) {
            return;
        }


        long playHeadPosition = getCurrentTime();
        if (leftSide) {
            TimeRange trimSettings = mediaAsset.getRange();
            long clipStartOffset = getTimelineController().getAssetTimeRange(mediaAsset).getStartTimeL();
            // In and out points are brought to timeline scale by dividing by speed. Speed 2 with
            // trim start 1,000,000 and duration 4,000,000 gives originalInPoint 500,000 and
            // originalOutPoint 2,500,000.
            long originalInPoint = (long) (trimSettings.getStartTimeL() / mediaAsset.speed);
            long originalOutPoint = (long) ((trimSettings.getDurationL() + trimSettings.getStartTimeL()) / mediaAsset.speed);
            // Continuing the example, a clip starting at 10,000,000 with the playhead at
            // 11,000,000 gives newInPoint 1,500,000. newDuration is then (2,500,000 - 1,500,000) x
            // 2 = 2,000,000 in source time.
            long newInPoint = playHeadPosition - clipStartOffset + originalInPoint;
            long newDuration = originalOutPoint - newInPoint;
            newDuration *= mediaAsset.speed;
            // A playhead at or beyond the out point leaves nothing to keep, so the edit is
            // abandoned before anything is recorded.
            if (newDuration <= 0L) {
                return;
            }
            reportEdit("分割左边");
            // newInPoint is negative only when the playhead lies before the trimmed source start.
            // The range then restarts at 0, and the overhang times speed is added to the duration,
            // capped at the file's duration for videos.
            if (newInPoint < 0) {
                trimSettings.setStartTime(0);
                NvsAVFileInfo fileInfo = mediaAsset.getFileInfo();
                long maxDuration = Math.min(newDuration - (long) (newInPoint * mediaAsset.speed.floatValue()), fileInfo != null && mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO ? fileInfo.getDuration() : newDuration);
                trimSettings.setDuration(maxDuration);
            } else {
                // Otherwise the new start is newInPoint taken back to source time: 1,500,000 x 2 =
                // 3,000,000 in the example.
                trimSettings.setStartTime((long) (newInPoint * mediaAsset.speed.floatValue()));
                trimSettings.setDuration(newDuration);
            }
            layerAsset.showingTime = (double) playHeadPosition / microsecondUnit;

            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            // The item view is updated directly: videos show the source duration divided by speed,
            // images the raw duration, and both start at the playhead.
            if (mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                itemConfig.duration = (long) (mediaAsset.getRange().getDurationL() / mediaAsset.speed);
                itemConfig.startTime = (long) (layerAsset.showingTime * microsecondUnit);
            } else {
                itemConfig.duration = mediaAsset.getRange().getDurationL();
                itemConfig.startTime = (long) (layerAsset.showingTime * microsecondUnit);
            }
        } else {

            TimeRange trimSettings = mediaAsset.getRange();
            long clipStartOffset = getTimelineController().getAssetTimeRange(mediaAsset).getStartTimeL();
            long originalInPoint = (long) (trimSettings.getStartTimeL() / mediaAsset.speed);

            long originalDuration = trimSettings.getDurationL();
            long originalStart = trimSettings.getStartTimeL();
            float speed = mediaAsset.speed.floatValue();
            // The two originalInPoint terms cancel, so splitPoint is the playhead's offset from
            // the clip start on the timeline. Times speed, it is the kept source duration: an
            // offset of 1,000,000 at speed 2 keeps 2,000,000.
            long splitPoint = (playHeadPosition - clipStartOffset) + originalInPoint - originalInPoint;

            long newDuration = (long) (splitPoint * mediaAsset.speed);

            if (newDuration <= 0L) {
                return;
            }
            reportEdit("分割右边");

            NvsAVFileInfo fileInfo = mediaAsset.getFileInfo();
            // For videos the kept duration is also capped by what remains of the file after the
            // current trim start.
            long maxDuration = fileInfo != null && mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO ? Math.min(fileInfo.getDuration() - originalStart, newDuration) : newDuration;
            trimSettings.setDuration(maxDuration);
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();

            if (mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                itemConfig.duration = (long) (mediaAsset.getRange().getDurationL() / mediaAsset.speed);
                // Only the trim-out end moves, because the left part of the clip is the part kept.
                itemConfig.trimOutTime = itemConfig.trimInTime + maxDuration;
            } else {
                itemConfig.duration = mediaAsset.getRange().getDurationL();
            }
        }


        //更新资源
        getTimelineController().refreshAsset(mediaAsset);
        // The asset is refreshed in the controller before the visible items redraw.
        refreshVisibleItems();
    }

    /**
     * 人像分割
     */
    private void segmentBody() {
        // Videos go to the remote segmentation API, which writes to a file named by a new
        // video_body_segment effect. Images are segmented through ImageSegmenter, and the result
        // is handled in onSegmentationResult.
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return;
        }
        if (selectedAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
            // A video already in face-segment mode is refused with a toast.
            if (selectedAsset.isInFaceSegmentMode(getComposition().editorDirectory)) {
                getActivity().showToast("视频已经分割，无法继续分割");
                return;
            }
            MediaAsset asset = selectedAsset;
            MagicEffect segmentEffect = new MagicEffect("video_body_segment", true);
            // The effect is attached to the asset and the controller refreshed only in onSuccess.
            // The callback acts on the asset captured here, not on whatever is selected when it
            // fires.
            new ApiConfig().segmentVideoBody(getActivity(), getComposition().getUrl(selectedAsset), segmentEffect.createFileUri(getComposition().editorDirectory, selectedAsset.getCompositionUri()), new ApiConfig.ApiCallback() {
                @Override
                public void onSuccess(String mediaPath) {
                    reportEdit("人像分割");
                    asset.magicEffect = segmentEffect;
                    getTimelineController().refreshAsset(asset);
                    resetEditor();
                }

                @Override
                public void onError(String errorMsg) {

                }
            });
        } else {
            MediaAsset asset = selectedAsset;
            ImageSegmenter.getInstance().loadImageAndSegment(getActivity(), getComposition().getUrl(selectedAsset), mlSeg -> onSegmentationResult(asset, mlSeg));
        }
    }


    /**
     * Supplies the mask panel's container by casting editTarget to PinPHost.
     */
    private RelativeLayout getLayoutContainer() {
        return ((PinPHost) editTarget).getContainerLayout();
    }

    /**
     * Replacing needs the selected asset's clip on the timeline. The picker is opened with that
     * clip's out point minus its in point as its limit.
     */
    private void replaceMedia() {
        NvsClip clip = getTimelineController().getVideoClip(getSelectedAsset());
        if (clip == null) {
            return;
        }
        long duration = clip.getOutPoint() - clip.getInPoint();
        ScreenUtils.openAllPickerWithLimitPermission(getActivity(), duration, new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                try {
                    LocalMedia media = result.get(0);
                    String localPath = media.getLocalPath();
                    MediaAsset mediaAsset = getSelectedAsset();
                    // Picking the file that is already in use changes nothing.
                    if (StringUtils.isEqual(getComposition().getUrl(mediaAsset), localPath)) {
                        return;
                    }
                    reportEdit("替换");
                    // A temporary MediaAsset for the picked file supplies the URL and composition
                    // URI. The selected asset keeps its identity, but its trim restarts at 0 and
                    // it is repointed at the new file.
                    MediaAsset asset = new MediaAsset(localPath, mediaAsset.range, getComposition().editorDirectory);
                    mediaAsset.range.setStartTime(0L);
                    mediaAsset.setRealPath(getComposition().getUrl(asset));
                    mediaAsset.setCompositionUri(asset.getCompositionUri());
                    getTimelineController().refreshAsset(mediaAsset);
                    // 更新timeline 中媒体路径
                    if (selectedView != null) {
                        selectedView.setImage(getComposition().getUrl(asset));
                    }
                    // Posting SelectedAsset on the event bus announces the changed asset to its
                    // subscribers.
                    getEventBus().post(new SelectedAsset(mediaAsset));
                } catch (Exception ex) {

                    Logger.logException(PinPAssetHandler.this.logTag4, ex);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 在播放头位置分割
     */
    private void splitAtPlayhead() {
        // Splits the selected layer in two. The selected asset is trimmed to end at the playhead,
        // and a copy built from its JSON covers the rest as a new layer starting at the playhead.
        // At speed 1, with trim 0 to 5,000,000, clip start 2,000,000 and playhead 4,000,000, the
        // left piece keeps 2,000,000 and the right gets start 2,000,000 and duration 3,000,000.
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return;
        }
        LayerAssetComposition layerComp = getTimelineController().findLayerComposition(getSelectedAsset());
        if (layerComp == null) {
            return;
        }


        long currentTime = getCurrentTime();
        TimeRange trimSettings = selectedAsset.getRange();
        long clipStartOffset = getTimelineController().getAssetTimeRange(selectedAsset).getStartTimeL();
        long originalInPoint = (long) (trimSettings.getStartTimeL() / selectedAsset.speed);
        long originalOutPoint = (long) ((trimSettings.getDurationL() + trimSettings.getStartTimeL()) / selectedAsset.speed);
        long newInPoint = currentTime - clipStartOffset + originalInPoint;
        long durationDiff = newInPoint - originalInPoint;
        // A playhead at or past the clip's end leaves nothing for the right piece.
        if (newInPoint >= originalOutPoint) {
            return;
        }
        // The left piece must be longer than a tenth of microsecondUnit. A playhead at or before
        // the clip start also lands here, since durationDiff is then zero or negative.
        if (durationDiff <= (microsecondUnit / 10)) {
            getActivity().showToast("裁剪区间最小0.1秒");
            return;
        }

        reportEdit("分割");
        long newDuration = (long) (durationDiff * selectedAsset.speed);
        trimSettings.setDuration(newDuration);

        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
        // The old trimOutTime is saved before being overwritten, because the right piece's item
        // takes it as its own trim-out.
        long trimOut = itemConfig.trimOutTime;
        itemConfig.duration = (long) (getSelectedAsset().getRange().getDurationL() / selectedAsset.speed);
        itemConfig.trimOutTime = itemConfig.trimInTime + newDuration;

        getTimelineController().refreshAsset(getSelectedAsset());
        refreshVisibleItems();


        TimeRange rightTrim = new TimeRange();
        rightTrim.setStartTime((long) (newInPoint * selectedAsset.speed.floatValue()));
        rightTrim.setDuration((long) ((originalOutPoint - newInPoint) * selectedAsset.speed.floatValue()));
        // The right asset is rebuilt from the selected asset's JSON and then given the range
        // computed above.
        MediaAsset rightAsset = new MediaAsset((com.google.gson.JsonObject) selectedAsset.toJson(), getComposition().editorDirectory, true);
        rightAsset.range = rightTrim;
        // The layer copy is placed at the playhead and refitted to the preview at half scale, like
        // a freshly added layer.
        LayerAssetComposition cloneComp = layerComp.copy(getComposition().editorDirectory);
        cloneComp.showingTime = (double) currentTime / microsecondUnit;
        cloneComp.asset = rightAsset;
        cloneComp.size = ViewUtils.fitSize(rightAsset, getTimelineController().getPreviewSize());
        cloneComp.asset.metadata.scale = 0.5f;

        getComposition().layers.add(cloneComp);
        if (getSelectedAsset().getMediaType() == MediaAsset.MediaType.VIDEO) {
            // A video piece continues the trim window where the left piece stopped and keeps the
            // asset's volume. An image piece restarts at 0 and ends at the old trim-out minus the
            // current time.
            ItemView.ItemConfig itemCfg = addVideoLayer(cloneComp);
            itemCfg.trimInTime = itemConfig.trimOutTime;
            itemCfg.trimOutTime = trimOut;
            itemCfg.volume = rightAsset.volume;

        } else {
            ItemView.ItemConfig itemCfg = addImageLayer(cloneComp);
            itemCfg.trimInTime = 0;
            itemCfg.trimOutTime = trimOut - getCurrentTime();
        }
        refreshVisibleItems();

        // The controller learns of the right layer only after both items are configured.
        getTimelineController().addLayer(cloneComp);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }


    /**
     * Each panel is built only while its field is null, so repeated showEditView calls neither
     * rebuild panels nor add duplicates to childHandlers.
     */
    private void initHandlers() {
        if (cutHandler == null) {
            cutHandler = new VolumeSelectHandler<>(editorContext, parentLayout,
                    createEditCallback((VolumeSelectHandler.VolumeCallback) (volume, useForAll) -> applyVolume(volume, useForAll)));
            childHandlers.add(cutHandler);
        }
        if (pinPSaveHandler == null) {
            pinPSaveHandler = new AnimationHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(pinPSaveHandler);
        }
        if (volumeHandler == null) {
            volumeHandler = new OpacityHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(volumeHandler);
        }
        if (speedHandler == null) {
            speedHandler = new BlendPanel<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(speedHandler);
        }
        if (transitionHandler == null) {
            transitionHandler = new ChromaKeyHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(transitionHandler);
        }

        if (maskHandler == null) {
            // The mask host is a lambda calling getLayoutContainer, so the container is looked up
            // each time the panel asks for it.
            maskHandler = new MaskHandler<>(editorContext, parentLayout, true, createEditCallback((MaskHandler.MaskHost) () -> getLayoutContainer()));
            childHandlers.add(maskHandler);
        }

        if (trackHandler == null) {
            trackHandler = new TransformPopup<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(trackHandler);
        }

        if (replaceHandler == null) {
            replaceHandler = new FlipHandler<>(
                    editorContext,
                    createEditCallback(new EditorListener() {
                    })
            );

            childHandlers.add(replaceHandler);
        }

        if (effectHandler == null) {
            effectHandler = new RotateHandler<>(
                    editorContext,
                    createEditCallback(new EditorListener() {
                    })
            );

            childHandlers.add(effectHandler);
        }

        if (cropHandler == null) {
            cropHandler = new SpeedPopup<>(editorContext, parentLayout, createEditCallback((SpeedPopup.PlaybackController) () -> {
            }));
            childHandlers.add(cropHandler);
            // Speed changes alter a video's timeline length, so updateDuration recomputes the
            // selected item from the new speed.
            cropHandler.setSpeedListener(this::updateDuration);
        }

        if (keyframeHandler == null) {
            keyframeHandler = new LutFilterHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
            }));
            childHandlers.add(keyframeHandler);
        }
    }

    /**
     * Runs from the thumbnail callback and skips a config that has no owner view.
     */
    private static void setLayerBitmap(ItemView.ItemConfig config, Bitmap bitmap) {
        ItemView view = config.owner;
        if (view != null) {
            view.setImage(bitmap);
        }
    }

    /**
     * Runs on the main thread after saveFrame succeeds. It hides the loading indicator and opens
     * the cropper with the saved PNG and the fixed frameUri path.
     */
    private void onFrameSaved(String sourcePath, String frameUri) {
        dismissLoadingAsync();
        CropUtils.Companion.startCrop(getActivity(), sourcePath, frameUri, 10021);
    }

    private void saveFrame(TemplateEditor editor, MediaAsset asset, long baseTime) {
        TimeRange timeRange = editor.getAssetTimeRange(asset);
        // Maps a timeline time to a time in the source file: (baseTime - clip start) x speed +
        // range start. Clip start 2,000,000, baseTime 3,000,000, speed 2 and range start 500,000
        // give 2,500,000.
        baseTime = (long) ((baseTime - timeRange.getStartTimeL()) * asset.speed) + asset.getRange().getStartTimeL();
        Bitmap frame = MediaFileUtils.getFrameBitmap(getComposition().getUrl(asset), baseTime);
        // Each capture is written under a random UUID name, so successive captures get separate
        // files.
        String sourcePath = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), UUID.randomUUID().toString() + ".png");
        // If the PNG cannot be saved, only the loading indicator is dismissed, on the main thread,
        // and no cropper opens.
        if (!FileUtil.saveBitmapAsPng(frame, sourcePath)) {
            MainHandler.getInstance().postOnMain(this::dismissLoadingAsync);
            return;
        }
        String frameUri = FileUtil.getTmpDownloadDir() + "imgs/crop_imgimgPathResult.jpg";
        MainHandler.getInstance().postOnMain(() -> onFrameSaved(sourcePath, frameUri));
    }

    /**
     * Writes the foreground bitmap as a PNG in the editor's assets folder and judges success by
     * whether the file exists afterwards. On success the asset is repointed at that file as
     * AssetType.Asset, and both the controller and the edit callback refresh.
     */
    private void onSegmentationResult(MediaAsset selectedAsset, MLImageSegmentation result) {
        String outputPath = FileUtil.joinPaths(getComposition().editorDirectory, "assets", FileUtil.generateRandomPngName());
        FileUtil.saveBitmapAsPng(result.foreground, outputPath);
        if (new File(outputPath).exists()) {
            if (selectedAsset != null) {
                reportEdit("人脸");
                selectedAsset.setRealPath(outputPath, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
                getTimelineController().refreshAsset(selectedAsset);
                if (editCallback != null) {
                    editCallback.refresh();
                }
            }


        } else {
            getActivity().showToast("分割失败");
        }
    }

    /**
     * Only LayerAssetComposition selections are removed; any other selection passed in is ignored.
     */
    private void deleteLayer(Object selection) {
        if (selection instanceof LayerAssetComposition) {
            reportEdit("删除");
            getTimelineController().removeAsset(((LayerAssetComposition) selection).asset);
            resetEditor();
        }
    }

    /**
     * Host contract for this handler: besides the editor callbacks, it supplies the layout that
     * the mask panel receives through getLayoutContainer.
     */
    public interface PinPHost extends EditorListener {
        // 视图容器
        RelativeLayout getContainerLayout();
    }

    @Override
    public void removeSelectedItem(OnItemRemoveListener listener) {
        super.removeSelectedItem(listener);
        // The menu manager's back(2) runs only after the base removal has been carried out.
        EditMenuManager.getInstance().back(2);
    }

    /**
     * The base class sees every id first, and the switch then handles the PiP ids. Ids 26 and
     * 36867 both split at the playhead, and 27 and 36869 both delete the layer. break and return
     * act alike here because nothing follows the switch. Panel cases do nothing until initHandlers
     * has built the panel.
     */
    @Override
    public void handleAction(int menuId) {
        super.handleAction(menuId);
        switch (menuId) {
            case 22:
                pickMedia();
                return;

            case 26:
                splitAtPlayhead();
                return;

            case 27:
                removeSelectedItem(this::deleteLayer);
                return;
            case 25:
                if (cutHandler != null) {
                    // The volume panel is bound to the selected asset's path, volume and range,
                    // which requires a selection.
                    if (getSelectedAsset() != null)
                        cutHandler.bindAsset(getSelected(), getComposition().getUrl(getSelectedAsset()),// 设置音频路径
                                getSelectedAsset().volume,
                                getSelectedAsset().getRange()
                        );
                }
                break;
            case 33:
                if (pinPSaveHandler != null) {
                    pinPSaveHandler.showEditView(getSelected());
                }
                return;

            case 41:
                if (volumeHandler != null) {
                    volumeHandler.showEditView(getSelected());
                }
                return;

            case 78:
                if (speedHandler != null) {
                    speedHandler.showEditView(getSelected());
                }
                return;

            case 76:
                if (transitionHandler != null) {
                    transitionHandler.showEditView(getSelected());
                }
                return;
            case 82:
                if (maskHandler != null) {
                    maskHandler.showEditView(getSelected());
                }
                return;
            case 110:
                // The follow-track panel is created on first use here rather than in initHandlers,
                // and is reused afterwards.
                if (filterHandler == null) {
                    filterHandler = new FollowTrackHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
                    }));
                }
                filterHandler.showEditView(getSelected());
                return;
            case 36865:
                copyLayer();
                return;
            case 29:
                if (replaceHandler != null) {
                    replaceHandler.flipHorizontal(getSelectedAsset());
                }
                return;
            case 30:
                if (replaceHandler != null) {
                    replaceHandler.flipVertical(getSelectedAsset());
                }
                return;
            case 89:
                if (effectHandler != null) {
                    effectHandler.rotateRight(getSelectedAsset());
                }
                return;
            case 90:
                if (effectHandler != null) {
                    effectHandler.rotateLeft(getSelectedAsset());
                }
                return;
            case 7:
                if (cropHandler != null) {
                    cropHandler.showEditView(getSelected());
                    cropHandler.setCheckContainerVisible(false);
                }
                return;
            case 9:
                if (keyframeHandler != null) {
                    keyframeHandler.showEditView(getSelected());
                    keyframeHandler.hideChooseAll();
                }
                return;
            case 16:
                // The params panel is likewise built on first use and only then added to
                // childHandlers.
                if (animHandler == null) {
                    animHandler = new ParamsAdjustView<>(editorContext, parentLayout, createEditCallback(new EditorListener() {
                    }));
                    childHandlers.add(animHandler);
                }
                animHandler.showEditView(getSelected());
                return;
            case 48:
                captureFrame(getCurrentTime());
                return;
            case 37:
                segmentBody();
                return;
            case 80:
                // A picked image becomes a new layer with a 3000 ms suggested duration, through
                // onPathSelected.
                fileHelper.pickImage(this::onPathSelected);
                return;
            case 87:
                if (trackHandler != null) {
                    trackHandler.showEditView(getSelected());
                }
                return;
            case 88:
                // Pushes the layer edit submenu, whose item ids come back into handleAction.
                EditMenuManager.getInstance().pushMenu(FuncItemType.PINPAssetEdit, getSelected(), this::handleAction);
                return;
            case 74:
                replaceMedia();
                break;
            case 36866:
                splitAsset(true);
                break;
            case 36867:
                splitAtPlayhead();
                break;
            case 36868:
                splitAsset(false);
                break;
            case 36869:
                removeSelectedItem(this::deleteLayer);
                break;
        }
    }


    private void onPathSelected(String path) {
        addLayerFromPath(path, 3000L);
    }

    /**
     * Writes the volume to the asset and refreshes it in the controller, then copies it into the
     * selected item's config and rebinds the view. Without a selected asset nothing happens.
     */
    private void applyVolume(int volume, boolean useForAll) {
        if (getSelectedAsset() != null) {
            getSelectedAsset().volume = volume;
            getTimelineController().refreshAsset(getSelectedAsset());
            if (selectedView != null) {
                ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
                itemConfig.volume = volume;
                selectedView.rebind();
            }
        }
    }

    /**
     * Null until initHandlers has run.
     */
    public TransformPopup<?> getTrackHandler() {
        return trackHandler;
    }

    /**
     * True only once the mask panel exists and has built its content view.
     */
    public boolean isSourceReady() {
        return maskHandler != null && maskHandler.hasContentView();
    }

    /**
     * Reset events refresh all PiP items, item-view refresh events re-sync the video layer ranges,
     * and delete events reuse menu id 27. Exceptions are caught and logged with their message
     * only.
     */
    @Override
    public void handleEvent(BaseEvent baseEvent) {
        super.handleEvent(baseEvent);
        try {
            if (baseEvent instanceof ResetCompositionEvent) {
                refreshItemsByType(BaseTimelineItemHandler.TimelineViewType.TAG_VIEW_P_IN_P, false);
            } else if (baseEvent instanceof ItemViewRefreshEvent) {
                updateVideoLayerRanges();
            } else if (baseEvent instanceof DeleteMediaAsset) {
                handleAction(27);
            }
        } catch (Exception ex) {
            Logger.logError("handEvent", ex.getMessage());
        }
    }

    /**
     * Only videos change timeline length with speed. Image items keep their duration, but the
     * visible items are refreshed in both cases.
     */
    private void updateDuration() {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return;
        }
        ItemView.ItemConfig itemConfig = selectedView.getItemConfig();

        if (selectedAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
            itemConfig.duration = (long) (selectedAsset.getRange().getDurationL() / selectedAsset.speed);
        }
        refreshVisibleItems();
    }

    /**
     * After the base setup, pushes the main PiP menu, builds the child panels and refreshes the
     * PiP items. An empty layers list opens the picker straight away; a null composition or list
     * skips that step.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.PINPMain, selectedAsset, this::handleAction);

        initHandlers();
        refreshVisibleItems();

        refreshItemsByType(BaseTimelineItemHandler.TimelineViewType.TAG_VIEW_P_IN_P, true);

        if (getComposition() != null && getComposition().layers != null && getComposition().layers.size() == 0) {
            pickMedia();
        }
    }

    /**
     * Static bridge that lets the picker callback in pickMedia reach the private addLayerFromPath.
     */
    static void addLayerFrom(PinPAssetHandler pinPAssetHandler, String path, long duration) {

        pinPAssetHandler.addLayerFromPath(path, duration);


    }
}
