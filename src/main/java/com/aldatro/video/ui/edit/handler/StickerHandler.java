package com.aldatro.video.ui.edit.handler;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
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
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils2;

import crop.CropConfig;
import editor.EditorContext;
import app.editor.handlers.BlendPanel;
import handlers.FlipPanel;
import app.editor.handlers.PositionPanel;
import app.editor2.EditorItemType;
import app.editor2.ObjectMatting;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import app.network2.ApiConfig;
import app.overlay.MaskHandler;
import app.overlay.OpacityHandler;
import bravevel.ImageSegmenter;
import doodle.DoodleHandler;
import log.Logger2;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import tracking.FollowTrackHandler;
import util.MainHandler;

import java.io.File;
import java.util.List;

import org.libpag.PAGView;

/**
 * 贴纸控制器
 */
public class StickerHandler<T extends StickerHandler.HostView> extends BaseTimelineItemHandler<T> {
    /**
     * Log tag for failures while handling the picker result.
     */
    private static final String TAG = "h";
    /**
     * Created once per handler. Action 80 uses it to pick an image whose path becomes a new
     * sticker.
     */
    private final ObjectMatting resourceManager;

    /**
     * The child panels below stay null until showEditView creates them, so actions that need one
     * are ignored before then. The doodle and follow-track panels are the exception: their own
     * actions create them. Each panel is created once and then reused.
     */
    private StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> textPresenter;
    private AnimationHandler<Object> stickerPresenterA;
    private GifSearchHandler<GifSearchHandler.GifSearchListener> imagePresenter;
    private PositionPanel<Object> gifPresenter;
    private OpacityHandler<Object> effectPresenter;
    private BlendPanel<Object> animationPresenter;
    private MaskHandler<MaskHandler.MaskHost> maskPresenter;
    private FlipPanel<EditorListener> layerPresenter;
    private TransformPopup<Object> stickerPanelPresenter;
    private DoodlePanel<DoodlePanel.DoodleListener> cropPresenter;
    private FollowTrackHandler<Object> musicPresenter;
    private DoodleHandler<DoodleHandler.DoodleCallback> pagPresenter;

    /**
     * The edit target must implement this. getHostLayout casts editTarget to it, and the mask
     * panel reaches its layout through that cast.
     */
    public interface HostView extends EditorListener {
        RelativeLayout getLayout();
    }

    public StickerHandler(EditorContext context, RelativeLayout layout, TimelinePresenter<T> timelinePresenter) {
        super(context, layout, timelinePresenter);
        resourceManager = new ObjectMatting(getActivity2());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }

    /**
     * With no size, addGifSticker fits the sticker to the preview and sets its scale to 0.5. The
     * centre point is (0.5, 0.5).
     */
    private void addStickerByPath(String url, String path) {
        addStickerAt(url, path, null, new Point(0.5d, 0.5d));
    }

    /**
     * Copying and parsing run on a background thread in StickerFileLoader, and the layer is added
     * later on the main thread. Nothing is on the timeline when this returns. url is stored on the
     * sticker; path is the file or folder that gets copied.
     */
    private void addStickerAt(String url, String path, Point size, Point center) {
        Sticker sticker = new Sticker();
        sticker.url = url;
        MainHandler.getInstance().runInBackground(new StickerFileLoader(this, path, sticker, url, size, center));
    }

    /**
     * The item view starts at the current playhead and is as long as the asset's range. The editor
     * is reset before the new item is selected.
     */
    private void showLayerView(LayerAssetComposition layerAssetComposition) {
        final MediaAsset media = layerAssetComposition.asset;
        TimeRange range = media.getRange();
        ItemView.ItemConfig defaultConfig = createConfigWithDefaults(FileUtil.getFileKey(getComposition2().getUrl(media)), getComposition2().getUrl(media), getCurrentTime(), range.getDurationL(), media, true, EditorItemType.STICK,
                buildLayerListener(layerAssetComposition));
        resetEditor();
        selectAssetItem(defaultConfig.owner, media);
    }

    /**
     * The copy is rebuilt from the layer's JSON form instead of reusing the instance. It is added
     * and registered before its view is shown, and the selection event is posted last, once the
     * asset is registered.
     */
    private void copySelectedLayer() {
        if (getSelectedAsset() == null) return;
        LayerAssetComposition layerAssetComposition = getTimelineController().findComposition(getSelectedAsset());
        if (layerAssetComposition == null) return;
        LayerAssetComposition copy = new LayerAssetComposition((JsonObject) layerAssetComposition.toJson(), getComposition2().editorDirectory);
        getComposition2().layers.add(copy);
        getTimelineController().registerComposition(copy);
        showLayerView(copy);
        getEventBus().post(new SelectedAsset(copy.asset));
    }

    /**
     * Trims the selected sticker at the playhead. Times are in microseconds, but showingTime is in
     * seconds. With cutLeft, the part from the playhead to the end is kept: start 2 s, length 5 s
     * and playhead 3 s give showingTime 3 s and length 4 s. Otherwise the part from the start to
     * the playhead is kept, which gives 1 s in the same case.
     */
    private void splitAsset(boolean cutLeft) {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return;
        LayerAssetComposition findComposition = getTimelineController().findComposition(selectedAsset);
        if (findComposition == null) return;
        long currentTime = getCurrentTime();
        long startTime = findComposition.getShowingTimeL();
        long endTime = startTime + selectedAsset.getRange().getDurationL();
        if (cutLeft) {
            this.reportEdit("分割左边");
            findComposition.showingTime = ((double) currentTime) / microsecondUnit;
            selectedAsset.getRange().setDuration(endTime - currentTime);
            // The item config is updated in place so the timeline view matches the new range.
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            itemConfig.duration = selectedAsset.getRange().getDurationL();
            itemConfig.startTime = (long) (findComposition.showingTime * microsecondUnit);
        } else {
            long leftDuration = currentTime - startTime;
            // A playhead at or before the start would leave nothing, so the right cut stops here.
            if (leftDuration <= 0) return;
            this.reportEdit("分割右边");
            selectedAsset.getRange().setDuration(leftDuration);
            selectedView.getItemConfig().duration = selectedAsset.getRange().getDurationL();
        }
        // The timeline gets the new range before the view is refreshed.
        getTimelineController().updateAsset(selectedAsset);
        selectedView.setVisibility(View.VISIBLE);
        refreshSelectedItem();
    }

    /**
     * Video assets are segmented by a downloaded result that is attached as a magic effect. Images
     * are segmented on the device and replaced by the foreground picture.
     */
    private void segmentPerson() {
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null) return;

        if (mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
            MagicEffect effect = mediaAsset.magicEffect;

            // An existing body-segment effect is dropped first, so the request starts from the
            // plain video.
            if (effect != null && "video_body_segment".equals(effect.type)) {
                mediaAsset.magicEffect = new MagicEffect();
                getTimelineController().updateAsset(mediaAsset);
                resetEditor();
            }

            if (mediaAsset.isInFaceSegmentMode(getComposition2().editorDirectory)) {
                getActivity2().showToast("视频已经分割，无法继续分割");
                return;
            }

            MagicEffect magicEffect = new MagicEffect("video_body_segment", true);
            // The effect is attached only in onSuccess, so after a failed download the asset has
            // no body-segment effect.
            new ApiConfig().download(getActivity2(), getComposition2().getUrl(mediaAsset), magicEffect.createFileUri(getComposition2().editorDirectory, mediaAsset.getCompositionUri()), new ApiConfig.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    reportEdit("人像分割");
                    mediaAsset.magicEffect = magicEffect;
                    getTimelineController().updateAsset(mediaAsset);
                    resetEditor();
                }

                @Override
                public void onError(String message) {

                }
            });
        } else {
            ImageSegmenter.getInstance().loadImageAndSegment(getActivity2(), getComposition2().getUrl(mediaAsset), segmentation -> {
                applySegmentResult(mediaAsset, segmentation);
            });
        }
    }

    /**
     * Cuts the selected sticker in two at the playhead; duration here holds the end time. With
     * start 2 s, length 5 s and playhead 4 s, the original keeps 2 s and a copy starting at 4 s
     * gets the remaining 3 s.
     */
    private void splitAtCursor() {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return;
        LayerAssetComposition findComposition = getTimelineController().findComposition(selectedAsset);
        if (findComposition == null) return;
        long currentTime = getCurrentTime();
        long startTime = findComposition.getShowingTimeL();
        long duration = startTime + selectedAsset.getRange().getDurationL();
        // The playhead must lie within start and end, both inclusive.
        if (currentTime < startTime) return;
        if (currentTime > duration) return;
        long newDuration = currentTime - startTime;
        // The first part must be at least timeStep long.
        if (newDuration < timeStep) {
            getActivity2().showToast("分割最短时间为0.1s");
            return;
        }
        this.reportEdit("贴纸分割");
        selectedAsset.getRange().setDuration(newDuration);
        selectedView.getItemConfig().duration = selectedAsset.getRange().getDurationL();
        getTimelineController().updateAsset(selectedAsset);
        refreshSelectedItem();

        LayerAssetComposition composition = findComposition.copy(getComposition2().editorDirectory);
        composition.asset.range = new TimeRange(0, ((double) (duration - currentTime)) / microsecondUnit);
        getComposition2().layers.add(composition);
        // showingTime is in seconds, while the playhead is in microseconds.
        composition.showingTime = getCurrentTime() / 1E06;
        getTimelineController().registerComposition(composition);
        showLayerView(composition);
    }

    /**
     * The foreground bitmap is saved to a new random png under the project's assets folder.
     * Success is judged only by that file existing afterwards, and only then is the asset
     * repointed to it.
     */
    private void applySegmentResult(final MediaAsset mediaAsset, MLImageSegmentation segmentation) {
        String path = FileUtil.joinPaths(getComposition2().editorDirectory, "assets", FileUtil.generateRandomPngName());
        FileUtil.saveBitmapAsPng(segmentation.foreground, path);
        if (new File(path).exists()) {
            this.reportEdit("人像分割");
            mediaAsset.setRealPath(path, getComposition2().editorDirectory, MediaAsset.AssetType.Asset);
            getTimelineController().updateAsset(mediaAsset);
            if (this.timelinePresenter != null) {
                this.timelinePresenter.refresh();
            }
        } else {
            getActivity2().showToast("分割失败");
        }
    }

    /**
     * Lets the user crop the chosen image before it comes back.
     */
    private static void setPickerOptions(CropConfig cropConfig) {
        cropConfig.setCropEnabled(true);
    }

    private void addStickerFromString(String path) {
        this.addStickerByPath(path, path);
    }

    /**
     * Size is the rect's width and height, and the centre is its midpoint: rect (10, 20, 110, 80)
     * gives size (100, 60) and centre (60, 50).
     */
    private void addStickerWithRect(String path, RectF rect) {
        this.addStickerAt(path, path, new Point(rect.width(), rect.height()), new Point(rect.left + (rect.right - rect.left) / 2.0f, rect.top + (rect.bottom - rect.top) / 2.0f));
    }

    /**
     * index is not used.
     */
    private void addStickerWithIndex(String url, String path, int index) {
        this.addStickerByPath(url, path);
    }

    private RelativeLayout getHostLayout() {
        return ((HostView) editTarget).getLayout();
    }

    /**
     * Runs on the main thread. Callers always pass at least one frame, since an empty list would
     * throw on get. The middle frame becomes the still image: 5 frames give index 2, 2 give 1, and
     * 1 gives 0.
     */
    private void addGifSticker(Sticker sticker, Sticker.GifMetadata gifMetadata, Point size, Point center, PAGView pagView) {
        // Removes the temporary PAG view that was used for frame capture.
        if (pagView != null) this.contentView.removeView(pagView);
        this.reportEdit("添加贴纸");
        int frameCount = gifMetadata.frames.size();
        int frameIndex = frameCount >= 2 ? frameCount / 2 : 0;
        // A new sticker lasts 3 s (3,000,000 µs).
        MediaAsset media = new MediaAsset(gifMetadata.frames.get(frameIndex), TimeRange.fromMicrosecond(0L, 3000000L), getComposition2().editorDirectory, MediaAsset.AssetType.PINP);

        if (center != null) {
            media.metadata.center = center;
        }

        LayerAssetComposition layerAssetComposition = new LayerAssetComposition(media, true);
        // The sticker model is kept only when the url is not a common image file.
        if (!FileUtil.isCommonImageFile(sticker.url)) {
            layerAssetComposition.sticker = sticker;
        }
        if (size == null) {
            layerAssetComposition.size = ViewUtils.fitSize(media, getTimelineController().getPreviewSize());
            layerAssetComposition.asset.metadata.scale = 0.5f;
        } else {
            layerAssetComposition.size = size;
        }
        getComposition2().layers.add(layerAssetComposition);
        // Starts at the playhead, converted from microseconds to seconds.
        layerAssetComposition.showingTime = getCurrentTime() / 1E06;
        getTimelineController().registerComposition(layerAssetComposition);
        showLayerView(layerAssetComposition);
    }

    /**
     * Deletes a MediaAsset or a LayerAssetComposition; null is ignored.
     */
    private void deleteItem(Object item) {
        if (item == null) return;
        this.reportEdit("删除");
        if (item instanceof MediaAsset) {
            getTimelineController().deleteAsset((MediaAsset) item);
            StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> stickerCategoryPanel = this.textPresenter;
            if (stickerCategoryPanel != null) {
                // After a media asset is deleted, the category panel releases its fragments.
                stickerCategoryPanel.releaseFragments();
            }
        } else if (item instanceof LayerAssetComposition) {
            getTimelineController().deleteAsset(((LayerAssetComposition) item).asset);
        }
    }

    @Override
    public void onAction(int action) {
        // The base class sees every action first.
        super.onAction(action);
        switch (action) {
            // Several operations answer to two codes, listed as paired cases.
            case 88:
                EditMenuManager.getInstance().pushMenu(FuncItemType.StickAssetEdit, getSelected(),
                        this::onAction);
                break;

            case 106:
                MediaAsset asset = getSelectedAsset();

                if (asset != null) {
                    reportEdit("铺满");
                    LayerAssetComposition composition = getTimelineController().findComposition(asset);
                    // The sticker is made to span the whole timeline from time 0. The range
                    // changes even when no composition is found.
                    asset.range = new TimeRange(0, getTimelineController().getTotalDuration());
                    if (composition != null) {
                        composition.showingTime = 0;
                        getTimelineController().updateComposition(composition);
                    }
                    refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, false);
                }
                break;

            case 26:
            case 36867:
                splitAtCursor();
                break;
            case 70:
            case 36865:
                copySelectedLayer();
                break;
            case 36866:
                splitAsset(true);
                break;
            case 36868:
                splitAsset(false);
                break;
            case 6:
            case 36869:
                removeSelectedItem(this::deleteItem);
                break;
            case 120:
                // Created on first use here, not in showEditView.
                if (pagPresenter == null) {
                    pagPresenter = new DoodleHandler(editorContext, parentLayout, createEditCallback((DoodleHandler.DoodleCallback) this::addStickerWithRect));
                    childHandlers.add(pagPresenter);
                }
                pagPresenter.showEditView(getSelected());
                break;
            case 110:
                if (musicPresenter == null) {
                    musicPresenter = new FollowTrackHandler(editorContext, parentLayout, createEditCallback(new EditorListener() {

                    }));
                }
                musicPresenter.showEditView(getSelected());
                break;
            case 52:
                if (textPresenter != null) {
                    textPresenter.showEditView(getSelected());
                }
                break;
            case 20:
                if (stickerPresenterA != null) {
                    stickerPresenterA.showEditView(getSelected());
                }
                break;
            case 28:
                if (imagePresenter != null) {
                    imagePresenter.showEditView(getSelected());
                }
                break;
            case 36:
                if (gifPresenter != null) {
                    gifPresenter.showEditView(getSelected());
                }
                break;
            case 41:
                if (effectPresenter != null) {
                    effectPresenter.showEditView(getSelected());
                }
                break;
            case 78:
                if (animationPresenter != null) {
                    animationPresenter.showEditView(getSelected());
                }
                break;
            case 37:
                segmentPerson();
                break;
            case 82:
                if (maskPresenter != null) {
                    maskPresenter.showEditView(getSelected());
                }
                break;
            case 86:
                // Allows a single selection. The cropped path is preferred, with the real path as
                // fallback, and errors are logged rather than passed to the picker.
                ScreenUtils2.openPickerWithConfigPermission(getActivity2(), 1, true, StickerHandler::setPickerOptions, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> list) {
                        try {
                            if (list != null && list.size() > 0) {
                                LocalMedia localMedia = list.get(0);
                                String path = localMedia.getCutPath();
                                if (TextUtils.isEmpty(path)) {
                                    path = localMedia.getRealPath();
                                }
                                addStickerByPath(path, path);
                            }
                        } catch (Exception e) {
                            Logger2.error(TAG, e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case 87:
                if (stickerPanelPresenter != null) {
                    stickerPanelPresenter.showEditView(getSelected());
                }
                break;
            case 80:
                resourceManager.pickImage(this::addStickerFromString);
                break;
            case 29:
                if (layerPresenter != null) {
                    layerPresenter.rotateLeft(getSelectedAsset());
                }
                break;
            case 30:
                if (layerPresenter != null) {
                    layerPresenter.rotateRight(getSelectedAsset());
                }
                break;
            case 98:
                if (cropPresenter != null) {
                    cropPresenter.showEditView(getSelected());
                }
                break;
        }
    }

    public TransformPopup<?> getStickerPanel() {
        return stickerPanelPresenter;
    }

    public boolean isMaskRunning() {
        // True only once the mask panel exists and has its content view.
        return maskPresenter != null && maskPresenter.hasContentView();
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            if (event instanceof ResetCompositionEvent) {
                this.refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, false);
            } else if (event instanceof ItemViewRefreshEvent) {
                this.updateStickerRanges();
            } else if (event instanceof DeleteMediaAsset) {
                // Deletion events take the same path as the delete action.
                onAction(6);
            }
        } catch (Exception e) {
            Logger2.warn("handEvent", e.getMessage());
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        // Pushes the main sticker menu, then creates each panel that does not exist yet; later
        // calls reuse them. Items are prepared and refreshed only after all panels exist.
        super.showEditView(selectedAsset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.StickerMain, selectedAsset, this::onAction);
        if (textPresenter == null) {
            textPresenter = new StickerCategoryPanel<>(editorContext, parentLayout, createEditCallback((StickerCategoryPanel.StickerInfoCallback) this::addStickerWithIndex));
            childHandlers.add(textPresenter);
        }
        if (stickerPresenterA == null) {
            this.stickerPresenterA = new AnimationHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(stickerPresenterA);
        }
        if (imagePresenter == null) {
            imagePresenter = new GifSearchHandler<>(editorContext, parentLayout, createEditCallback((GifSearchHandler.GifSearchListener) this::addStickerByPath));

            childHandlers.add(imagePresenter);
        }
        if (gifPresenter == null) {
            gifPresenter = new PositionPanel<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(gifPresenter);
        }
        if (effectPresenter == null) {
            this.effectPresenter = new OpacityHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(effectPresenter);
        }
        if (animationPresenter == null) {
            animationPresenter = new BlendPanel<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(animationPresenter);
        }
        if (maskPresenter == null) {
            // The mask panel reaches the host layout through getHostLayout.
            maskPresenter = new MaskHandler<>(editorContext, parentLayout, true, createEditCallback((MaskHandler.MaskHost) this::getHostLayout));
            childHandlers.add(maskPresenter);
        }
        if (stickerPanelPresenter == null) {
            stickerPanelPresenter = new TransformPopup<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(stickerPanelPresenter);
        }
        if (layerPresenter == null) {
            layerPresenter = new FlipPanel<>(editorContext, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(layerPresenter);
        }
        if (cropPresenter == null) {
            cropPresenter = new DoodlePanel<>(editorContext, parentLayout, createEditCallback(new DoodlePanel.DoodleListener() {
                @Override
                public void onDoodleSaved(String path, RectF rect) {
                    addStickerAt(path, path, new Point(rect.width(), rect.height()), new Point(rect.left + (rect.right - rect.left) / 2.0f, rect.top + (rect.bottom - rect.top) / 2.0f));
                }
            }));
            childHandlers.add(cropPresenter);
        }
        prepareItems();
        this.refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, true);
    }

    /**
     * Static entry point for GifFrameCapture, since addGifSticker is private.
     */
    static void addGifStickerFor(StickerHandler stickerHandler, Sticker sticker, Sticker.GifMetadata gifMetadata, Point size, Point center, PAGView pagView) {
        stickerHandler.addGifSticker(sticker, gifMetadata, size, center, pagView);
    }
}
