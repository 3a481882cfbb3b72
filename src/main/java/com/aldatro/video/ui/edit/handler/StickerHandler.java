/*
 * Timeline handler for sticker layers in the editor. It adds stickers from the image picker, image
 * chooser, GIF search, category panel and doodles, and it splits, copies, fills, deletes, rotates
 * and segments the selected one. Adding goes through StickerFileLoader on a background thread and
 * GifFrameCapture on the main thread. These call back into addGifSticker, which builds the
 * MediaAsset and LayerAssetComposition, registers it with the composition and timeline, and
 * selects it. showEditView lazily creates most sub-panels and adds them to childHandlers, and
 * handleAction ignores those panels until they exist. The nested StickerCategoryPanel loads
 * sticker categories over the network and pairs a category strip with a pager.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.base.basemodule.activity.BaseFragment;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.huawei.hms.mlsdk.imgseg.MLImageSegmentation;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StickerCategoryInfo;
import com.aldatro.video.model.StickerInfo;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.LocalStickerFragment;
import com.aldatro.video.ui.same.StickerFragment;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MagicEffect;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.CenterLayoutManager;

import picker.CropConfig;
import editor.EditorContext;
import app.editor.handlers.BlendPanel;
import app.editor.handlers.RotateHandler;
import app.editor.handlers.PositionPanel;
import app.editor2.EditorItemType;
import app.editor2.ObjectMatting;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import app.network.CachingResponseListener;
import app.network2.ApiConfig;
import app.overlay.MaskHandler;
import app.overlay.OpacityHandler;
import hms.ImageSegmenter;
import doodle.DoodleHandler;
import log.Logger;
import request.RequestParams;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import tracking.FollowTrackHandler;
import util.MainHandler;
import util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.libpag.PAGView;

/**
 * 贴纸控制器
 */
public class StickerHandler<T extends StickerHandler.HostView> extends BaseTimelineItemHandler<T> {
    private static final String TAG = "StickerHandler";
    /**
     * Image chooser used by action 80, built with the activity in the constructor.
     */
    private final ObjectMatting resourceManager;

    /**
     * Each sub-panel below is null until first created, then registered in childHandlers.
     * pagPresenter and musicPresenter are created inside handleAction; the rest are created in
     * showEditView.
     */
    private StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> textPresenter;
    private AnimationHandler<Object> stickerPresenterA;
    private GifSearchHandler<GifSearchHandler.GifSearchListener> imagePresenter;
    private PositionPanel<Object> gifPresenter;
    private OpacityHandler<Object> effectPresenter;
    private BlendPanel<Object> animationPresenter;
    private MaskHandler<MaskHandler.MaskHost> maskPresenter;
    /**
     * Actions 29 and 30 rotate the selected asset left or right through this panel.
     */
    private RotateHandler<EditorListener> layerPresenter;
    /**
     * Exposed by getStickerPanel, which returns null before the first showEditView.
     */
    private TransformPopup<Object> stickerPanelPresenter;
    private DoodlePanel<DoodlePanel.DoodleListener> cropPresenter;
    private FollowTrackHandler<Object> musicPresenter;
    private DoodleHandler<DoodleHandler.DoodleCallback> pagPresenter;

    /**
     * getHostLayout casts editTarget to this type to hand the mask panel its layout.
     */
    public interface HostView extends EditorListener {
        RelativeLayout getLayout();
    }

    public StickerHandler(EditorContext context, RelativeLayout layout, TimelinePresenter<T> timelinePresenter) {
        super(context, layout, timelinePresenter);
        resourceManager = new ObjectMatting(getActivity());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }

    /**
     * No size is given, so addGifSticker later fits the media to the preview at half scale. The
     * centre defaults to (0.5, 0.5).
     */
    private void addStickerByPath(String url, String path) {
        addStickerAt(url, path, null, new Point(0.5d, 0.5d));
    }

    /**
     * Only the url is set here. File copying and metadata parsing run off the main thread in
     * StickerFileLoader, and the layer is added later by addGifSticker.
     */
    private void addStickerAt(String url, String path, Point size, Point center) {
        Sticker sticker = new Sticker();
        sticker.url = url;
        MainHandler.getInstance().runInBackground(new StickerFileLoader(this, path, sticker, url, size, center));
    }

    /**
     * Builds the timeline item config from the asset's url key, the playhead as start time and the
     * range duration. It then resets the editor and selects the new item.
     */
    private void showLayerView(LayerAssetComposition layerAssetComposition) {
        final MediaAsset media = layerAssetComposition.asset;
        TimeRange range = media.getRange();
        ItemView.ItemConfig defaultConfig = createConfigWithDefaults(FileUtil.getFileKey(getComposition().getUrl(media)), getComposition().getUrl(media), getCurrentTime(), range.getDurationL(), media, true, EditorItemType.STICK,
                buildLayerListener(layerAssetComposition));
        resetEditor();
        selectAssetItem(defaultConfig.owner, media);
    }

    /**
     * Deep-copies the selected layer through its JSON form and appends the copy to the composition
     * and the timeline. It selects the copy and posts a SelectedAsset event. It returns without
     * change when nothing is selected or the asset has no layer.
     */
    private void copySelectedLayer() {
        if (getSelectedAsset() == null) return;
        LayerAssetComposition layerAssetComposition = getTimelineController().findLayerComposition(getSelectedAsset());
        if (layerAssetComposition == null) return;
        LayerAssetComposition copy = new LayerAssetComposition((JsonObject) layerAssetComposition.toJson(), getComposition().editorDirectory);
        getComposition().layers.add(copy);
        getTimelineController().addLayer(copy);
        showLayerView(copy);
        getEventBus().post(new SelectedAsset(copy.asset));
    }

    /**
     * Trims the selected layer at the playhead rather than making two layers. Example with start
     * 2, duration 5 (end 7) and playhead 4: cutLeft gives a layer shown from 4 with duration 3;
     * otherwise the duration becomes 4 - 2 = 2.
     */
    private void splitAsset(boolean cutLeft) {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return;
        LayerAssetComposition findComposition = getTimelineController().findLayerComposition(selectedAsset);
        if (findComposition == null) return;
        long currentTime = getCurrentTime();
        long startTime = findComposition.getShowingTimeL();
        long endTime = startTime + selectedAsset.getRange().getDurationL();
        if (cutLeft) {
            // The left cut needs the playhead strictly inside the clip; at either edge it would
            // leave an empty part or change nothing.
            if (currentTime <= startTime || currentTime >= endTime) return;
            this.reportEdit("分割左边");
            // The layer now starts at the playhead and keeps its original end.
            findComposition.showingTime = ((double) currentTime) / microsecondUnit;
            selectedAsset.getRange().setDuration(endTime - currentTime);
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            itemConfig.duration = selectedAsset.getRange().getDurationL();
            // The item's start is derived from the stored showingTime, so the view and the model
            // agree.
            itemConfig.startTime = (long) (findComposition.showingTime * microsecondUnit);
        } else {
            long leftDuration = currentTime - startTime;
            // A playhead at or before the start would leave nothing.
            if (leftDuration <= 0) return;
            this.reportEdit("分割右边");
            selectedAsset.getRange().setDuration(leftDuration);
            selectedView.getItemConfig().duration = selectedAsset.getRange().getDurationL();
        }
        // Refreshed only after both the model range and the item config have changed.
        getTimelineController().refreshAsset(selectedAsset);
        selectedView.setVisibility(View.VISIBLE);
        refreshVisibleItems();
    }

    /**
     * For a video, any existing body-segment effect is dropped first. The call is refused if the
     * asset is already in face-segment mode; otherwise segmentation is requested through ApiConfig
     * into a file derived from the asset's composition uri. For an image, ImageSegmenter segments
     * it and applySegmentResult swaps in the foreground.
     */
    private void segmentPerson() {
        MediaAsset mediaAsset = getSelectedAsset();
        if (mediaAsset == null) return;

        if (mediaAsset.getMediaType() == MediaAsset.MediaType.VIDEO) {
            MagicEffect effect = mediaAsset.magicEffect;

            // An existing body segment is cleared before a new request.
            if (effect != null && "video_body_segment".equals(effect.type)) {
                mediaAsset.magicEffect = new MagicEffect();
                getTimelineController().refreshAsset(mediaAsset);
                resetEditor();
            }

            if (mediaAsset.isInFaceSegmentMode(getComposition().editorDirectory)) {
                getActivity().showToast("视频已经分割，无法继续分割");
                return;
            }

            MagicEffect magicEffect = new MagicEffect("video_body_segment", true);
            new ApiConfig().segmentVideoBody(getActivity(), getComposition().getUrl(mediaAsset), magicEffect.createFileUri(getComposition().editorDirectory, mediaAsset.getCompositionUri()), new ApiConfig.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    reportEdit("人像分割");
                    // The effect is attached only after a successful result, and an error leaves
                    // the asset unchanged.
                    mediaAsset.magicEffect = magicEffect;
                    getTimelineController().refreshAsset(mediaAsset);
                    resetEditor();
                }

                @Override
                public void onError(String message) {

                }
            });
        } else {
            ImageSegmenter.getInstance().loadImageAndSegment(getActivity(), getComposition().getUrl(mediaAsset), segmentation -> {
                applySegmentResult(mediaAsset, segmentation);
            });
        }
    }

    /**
     * Splits the selected layer in two at the playhead. The original keeps the span from its start
     * to the playhead, and a copy covers the span from the playhead to the old end. Example with
     * start 2 s, end 7 s and playhead 4.5 s: the original lasts 2.5 s, and the copy has range 0 to
     * 2.5 s and is shown from 4.5 s.
     */
    private void splitAtCursor() {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) return;
        LayerAssetComposition findComposition = getTimelineController().findLayerComposition(selectedAsset);
        if (findComposition == null) return;
        long currentTime = getCurrentTime();
        long startTime = findComposition.getShowingTimeL();
        // Holds the end time, the start plus the length, not a duration.
        long duration = startTime + selectedAsset.getRange().getDurationL();
        // The playhead must lie from the start up to, not at, the end.
        if (currentTime < startTime) return;
        if (currentTime >= duration) return;
        long newDuration = currentTime - startTime;
        // The left part must be at least timeStep long; the toast gives that minimum as 0.1 s.
        if (newDuration < timeStep) {
            getActivity().showToast("分割最短时间为0.1s");
            return;
        }
        this.reportEdit("贴纸分割");
        selectedAsset.getRange().setDuration(newDuration);
        selectedView.getItemConfig().duration = selectedAsset.getRange().getDurationL();
        getTimelineController().refreshAsset(selectedAsset);
        refreshVisibleItems();

        // The copy's range is converted back to seconds with microsecondUnit.
        LayerAssetComposition composition = findComposition.copy(getComposition().editorDirectory);
        composition.asset.range = new TimeRange(0, ((double) (duration - currentTime)) / microsecondUnit);
        getComposition().layers.add(composition);
        // Dividing by 1E06 turns the microsecond playhead into seconds.
        composition.showingTime = getCurrentTime() / 1E06;
        getTimelineController().addLayer(composition);
        showLayerView(composition);
    }

    /**
     * Saves the foreground under a random png name in the assets folder. The asset switches to
     * that file only if the file exists afterwards; otherwise a failure toast is shown.
     */
    private void applySegmentResult(final MediaAsset mediaAsset, MLImageSegmentation segmentation) {
        String path = FileUtil.joinPaths(getComposition().editorDirectory, "assets", FileUtil.generateRandomPngName());
        FileUtil.saveBitmapAsPng(segmentation.foreground, path);
        if (new File(path).exists()) {
            this.reportEdit("人像分割");
            mediaAsset.setRealPath(path, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
            getTimelineController().refreshAsset(mediaAsset);
            if (this.editCallback != null) {
                this.editCallback.refresh();
            }
        } else {
            getActivity().showToast("分割失败");
        }
    }

    /**
     * Enables cropping in the picker, which is why action 86 prefers the cut path.
     */
    private static void setPickerOptions(CropConfig cropConfig) {
        cropConfig.setCropEnabled(true);
    }

    private void addStickerFromString(String path) {
        this.addStickerByPath(path, path);
    }

    /**
     * The size is the rect's width and height, and the centre is its midpoint. For example, rect
     * (10,20)-(110,80) gives size (100,60) and centre (60,50).
     */
    private void addStickerWithRect(String path, RectF rect) {
        this.addStickerAt(path, path, new Point(rect.width(), rect.height()), new Point(rect.left + (rect.right - rect.left) / 2.0f, rect.top + (rect.bottom - rect.top) / 2.0f));
    }

    /**
     * Bound to StickerInfoCallback.onStickerApply, so the sticker name arrives as path and the fps
     * arrives as index.
     */
    private void addStickerWithIndex(String url, String path, int index) {
        this.addStickerByPath(url, path);
    }

    /**
     * Supplied to MaskHandler as its MaskHost; the cast requires the host to implement HostView.
     */
    private RelativeLayout getHostLayout() {
        return ((HostView) editTarget).getLayout();
    }

    /**
     * Final main-thread step of adding a sticker. It removes any temporary PAG view and builds a
     * 3-second AssetType.PINP asset from one frame. The sticker data is attached only when the url
     * is not a common image file. The layer is then appended at the playhead and selected.
     */
    private void addGifSticker(Sticker sticker, Sticker.GifMetadata gifMetadata, Point size, Point center, PAGView pagView) {
        if (pagView != null) this.contentView.removeView(pagView);
        this.reportEdit("添加贴纸");
        int frameCount = gifMetadata.frames.size();
        // Picks the middle frame when there are two or more: 5 frames gives index 2 and 2 frames
        // give index 1, while a single frame gives 0. Callers in GifFrameCapture always pass at
        // least one frame.
        int frameIndex = frameCount >= 2 ? frameCount / 2 : 0;
        MediaAsset media = new MediaAsset(gifMetadata.frames.get(frameIndex), TimeRange.fromMicrosecond(0L, 3000000L), getComposition().editorDirectory, MediaAsset.AssetType.PINP);

        if (center != null) {
            media.metadata.center = center;
        }

        LayerAssetComposition layerAssetComposition = new LayerAssetComposition(media, true);
        if (!FileUtil.isCommonImageFile(sticker.url)) {
            layerAssetComposition.sticker = sticker;
        }
        // Without a size, the layer is fitted to the preview size and drawn at half scale.
        if (size == null) {
            layerAssetComposition.size = ViewUtils.fitSize(media, getTimelineController().getPreviewSize());
            layerAssetComposition.asset.metadata.scale = 0.5f;
        } else {
            layerAssetComposition.size = size;
        }
        getComposition().layers.add(layerAssetComposition);
        layerAssetComposition.showingTime = getCurrentTime() / 1E06;
        getTimelineController().addLayer(layerAssetComposition);
        showLayerView(layerAssetComposition);
    }

    /**
     * Receives the selected object from removeSelectedItem. Deleting a MediaAsset also clears the
     * selections held in the category panel's pages.
     */
    private void deleteItem(Object item) {
        if (item == null) return;
        this.reportEdit("删除");
        if (item instanceof MediaAsset) {
            getTimelineController().deleteAsset((MediaAsset) item);
            StickerCategoryPanel<StickerCategoryPanel.StickerInfoCallback> stickerCategoryPanel = this.textPresenter;
            if (stickerCategoryPanel != null) {
                stickerCategoryPanel.releaseFragments();
            }
        } else if (item instanceof LayerAssetComposition) {
            getTimelineController().deleteAsset(((LayerAssetComposition) item).asset);
        }
    }

    /**
     * The superclass handles the action first. Unmatched codes fall through the switch with no
     * effect here.
     */
    @Override
    public void handleAction(int action) {
        super.handleAction(action);
        switch (action) {
            case 88:
                // Opens the sticker asset edit menu, and its clicks come back into this method.
                EditMenuManager.getInstance().pushMenu(FuncItemType.StickAssetEdit, getSelected(),
                        this::handleAction);
                break;

            // Fill: the asset's range becomes the whole timeline duration and its layer is shown
            // from 0.
            case 106:
                MediaAsset asset = getSelectedAsset();

                if (asset != null) {
                    reportEdit("铺满");
                    LayerAssetComposition composition = getTimelineController().findLayerComposition(asset);
                    asset.range = new TimeRange(0, getTimelineController().getTimelineDurationSeconds());
                    if (composition != null) {
                        composition.showingTime = 0;
                        getTimelineController().removeLayerClip(composition);
                    }
                    refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, false);
                }
                break;

            // Each edit has two codes that map to the same operation.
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
                // Created on first use, with addStickerWithRect receiving the drawn sticker's path
                // and bounds.
                if (pagPresenter == null) {
                    pagPresenter = new DoodleHandler(editorContext, parentLayout, createEditCallback((DoodleHandler.DoodleCallback) this::addStickerWithRect));
                    childHandlers.add(pagPresenter);
                }
                pagPresenter.showEditView(getSelected());
                break;
            case 110:
                // Created on first use with an empty listener.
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
                // Picks one image with cropping enabled. The cropped path is preferred, the real
                // path is used when no crop was produced, and any exception is logged.
                ScreenUtils.openPickerWithConfigPermission(getActivity(), 1, true, StickerHandler::setPickerOptions, new OnResultCallbackListener<LocalMedia>() {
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
                            Logger.error(TAG, e);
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
                // The chosen image path is used as both the url and the file path.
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

    /**
     * True only while the mask panel exists and reports a content view.
     */
    public boolean isMaskRunning() {
        return maskPresenter != null && maskPresenter.hasContentView();
    }

    /**
     * DeleteMediaAsset reuses action 6 to delete the selection. Exceptions are caught and logged
     * as warnings, so they do not propagate to the event source.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            if (event instanceof ResetCompositionEvent) {
                this.refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, false);
            } else if (event instanceof ItemViewRefreshEvent) {
                this.updateStickerRanges();
            } else if (event instanceof DeleteMediaAsset) {
                handleAction(6);
            }
        } catch (Exception e) {
            Logger.warn("handEvent", e.getMessage());
        }
    }

    /**
     * Pushes the main sticker menu, creates each missing sub-panel once, and then refreshes the
     * visible and sticker items.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.StickerMain, selectedAsset, this::handleAction);
        if (textPresenter == null) {
            // Stickers chosen in the category panel arrive at addStickerWithIndex.
            textPresenter = new StickerCategoryPanel<>(editorContext, parentLayout, createEditCallback((StickerCategoryPanel.StickerInfoCallback) this::addStickerWithIndex));
            childHandlers.add(textPresenter);
        }
        if (stickerPresenterA == null) {
            this.stickerPresenterA = new AnimationHandler<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(stickerPresenterA);
        }
        if (imagePresenter == null) {
            // GIF search results arrive as (url, path) at addStickerByPath.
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
            maskPresenter = new MaskHandler<>(editorContext, parentLayout, true, createEditCallback((MaskHandler.MaskHost) this::getHostLayout));
            childHandlers.add(maskPresenter);
        }
        if (stickerPanelPresenter == null) {
            stickerPanelPresenter = new TransformPopup<>(editorContext, parentLayout, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(stickerPanelPresenter);
        }
        if (layerPresenter == null) {
            layerPresenter = new RotateHandler<>(editorContext, createEditCallback(new EditorListener() {

            }));
            childHandlers.add(layerPresenter);
        }
        if (cropPresenter == null) {
            // Saved doodles are added at their rect's size and centre, the same way
            // addStickerWithRect does it.
            cropPresenter = new DoodlePanel<>(editorContext, parentLayout, createEditCallback(new DoodlePanel.DoodleListener() {
                @Override
                public void onDoodleSaved(String path, RectF rect) {
                    addStickerAt(path, path, new Point(rect.width(), rect.height()), new Point(rect.left + (rect.right - rect.left) / 2.0f, rect.top + (rect.bottom - rect.top) / 2.0f));
                }
            }));
            childHandlers.add(cropPresenter);
        }
        refreshVisibleItems();
        this.refreshItemsByType(TimelineViewType.TAG_VIEW_STICKER, true);
    }

    /**
     * Static bridge that lets GifFrameCapture reach the private addGifSticker.
     */
    static void addGifStickerFor(StickerHandler stickerHandler, Sticker sticker, Sticker.GifMetadata gifMetadata, Point size, Point center, PAGView pagView) {
        stickerHandler.addGifSticker(sticker, gifMetadata, size, center, pagView);
    }

/**
 * 贴纸编辑处理器 -- 显示本地贴纸和网络贴纸
 */
public static class StickerCategoryPanel<T extends StickerCategoryPanel.StickerInfoCallback> extends BaseTimelineItemHandler<T>
		implements StickerFragment.OnStickerDownloadListener, LocalStickerFragment.StickerSelectListener {

	/**
	 * GIF search calls this with fps 0, while network and local stickers pass their item's fps.
	 */
	public interface StickerInfoCallback extends EditorListener {
		void onStickerApply(String url, String name, int fps);
	}

	private RecyclerView categoryRecycler;
	private CenterLayoutManager categoryLayoutManager;
	private RecyclerAdapter<StickerCategoryInfo.Item> categoryAdapter;
	private ViewPager viewPager;
	private GifSearchHandler<GifSearchHandler.GifSearchListener> presenter;
	/**
	 * Local placeholder items shown with icons only: the search item at strip row 0 and the emoji
	 * item at row 1.
	 */
	private StickerCategoryInfo.Item emojiItem;
	private StickerCategoryInfo.Item searchItem;
	/**
	 * Server categories, null until the first response, with targetCategoryId moved to the front
	 * when it matches.
	 */
	private List<StickerCategoryInfo.Item> categoryItems;
	public String targetCategoryId;

	/**
	 * Pages and titles are filled in parallel, with the Emoji page at index 0.
	 */
	private List<JFTBaseFragment> pageFragments = new ArrayList<>();
	private List<String> pageTitles = new ArrayList<>();

	/**
	 * Starts loading categories right away; refreshCategories checks the adapter and pager for
	 * null in case they are not set up yet.
	 */
	public StickerCategoryPanel(EditorContext editorContext, RelativeLayout parentLayout,
						  TimelinePresenter<T> activity) {
		super(editorContext, parentLayout, activity);
		loadCategories();
		emojiItem = new StickerCategoryInfo.Item();
		emojiItem.iconDrawable = R.drawable.sticker_emoji;
		searchItem = new StickerCategoryInfo.Item();
		searchItem.iconDrawable = R.drawable.ic_search;
	}

	/**
	 * Pager index. The strip row for page p is p + 1 because the search item takes row 0, so the
	 * default 1 selects the first server category.
	 */
	private int currentPage = 1;

	/**
	 * Ignored once the panel's view is detached from the window.
	 */
	@Override
	public void onStickerSelected(StickerInfo.Item item, String fileName) {
		if (contentView == null || !contentView.isAttachedToWindow())
			return;
		if (editTarget != null)
			((StickerInfoCallback) editTarget).onStickerApply(item.url, fileName, item.fps);
	}

	private void applySticker(String url, String name) {
		((StickerInfoCallback) editTarget).onStickerApply(url, name, 0);
	}

	/**
	 * Views are looked up again on each call. Categories are fetched if none have arrived yet;
	 * otherwise the pages are rebuilt from the cached list.
	 */
	@Override
	public void showEditView(SelectedAsset clipEditInfo) {
		super.showEditView(clipEditInfo);
		if (presenter == null) {
			childHandlers.add(
					presenter = new GifSearchHandler<>(editorContext, parentLayout,
							this.createEditCallback((GifSearchHandler.GifSearchListener) this::applySticker)));
		}
		categoryRecycler = contentView.findViewById(R.id.rv_anims);
		viewPager = contentView.findViewById(R.id.viewpager);
		setupCategoryList(categoryRecycler);
		if (categoryItems == null)
			loadCategories();
		else
			refreshCategories();
	}

	/**
	 * Rebuilds everything: the pages are the local Emoji page followed by one StickerFragment per
	 * titled category. The strip shows search, then emoji, then every category.
	 */
	private void refreshCategories() {
		if (categoryItems == null) return;
		pageFragments.clear();
		pageTitles.clear();
		// Works on a copy, so inserting the search and emoji items never changes categoryItems.
		List<StickerCategoryInfo.Item> items = new ArrayList<>(categoryItems);
		for (StickerCategoryInfo.Item item : items) {
			if (item == emojiItem || item == null)
				continue;
			if (TextUtils.isEmpty(item.title))
				continue;
			pageTitles.add(item.title);
			pageFragments.add(StickerFragment.newInstance(item, this));
		}
		pageTitles.add(0, "Emoji");
		pageFragments.add(0, LocalStickerFragment.newInstance(this));
		if (!categoryItems.contains(emojiItem))
			items.add(0, emojiItem);
		items.add(0, searchItem);
		if (categoryAdapter != null)
			categoryAdapter.setData(items);
		if (viewPager != null)
			setupPager(viewPager, pageFragments, pageTitles);
	}

	private void setupCategoryList(RecyclerView rv_types) {
		rv_types.setLayoutManager(categoryLayoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		(categoryAdapter = new RecyclerAdapter<StickerCategoryInfo.Item>(
				getActivity(),
				categoryItems,
				new int[]{R.layout.layout_sticker_category_type}) {

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
				// Holders are marked non-recyclable, so every row is bound on its own.
				holder.setIsRecyclable(false);
				super.onBindViewHolder(holder, position, payloads);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				holder.setIsRecyclable(false);
				super.onBindViewHolder(holder, position);
			}

			@Override
			protected void convert(ViewHolder holder, StickerCategoryInfo.Item item) {
				try {
					holder.setText(R.id.tv_title, "" + item.title);
					// Rows 0 and 1, search and emoji, show an icon instead of a title.
					if (holder.getPosition() == 0 || holder.getPosition() == 1) {
						holder.setVisible(R.id.tv_title, false);
						holder.setVisible(R.id.iv_emoji, true);
						((ImageView) holder.getView(R.id.iv_emoji)).setImageResource(item.iconDrawable);
					} else {
						holder.setVisible(R.id.tv_title, true);
						holder.setVisible(R.id.iv_emoji, false);
					}
					// Highlights row currentPage + 1; for example, page 0 (Emoji) highlights row
					// 1.
					holder.setTextColor(R.id.tv_title,
							holder.getPosition() == currentPage + 1 ? ContextCompat.getColor(getActivity(), R.color.primaryColor) : ContextCompat.getColor(getActivity(), R.color.white));
					holder.getItemView().setSelected(holder.getPosition() == currentPage + 1);
					holder.getItemView().setOnClickListener((view) -> onCategoryClick(holder, rv_types, view));
				} catch (Exception E) {
					Logger.error(logTag4, E);
				}
			}

			// Row 0 opens GIF search instead of a page. Row r selects page r - 1, rebinds the
			// strip to move the highlight, and scrolls the strip to r after a delay.
			private void onCategoryClick(ViewHolder holder, RecyclerView rv_types, View view) {
				int row = holder.getPosition();
				if (row == 0) {
					refreshPresenter();
					return;
				}
				currentPage = row - 1;
				notifyDataSetChanged();
				viewPager.setCurrentItem(currentPage, true);
				scrollToCategoryDelayed(rv_types, row);
			}
		}).setHasStableIds(true);
		rv_types.setAdapter(categoryAdapter);
		// Sets up the pager here too, with whatever pages exist at this point.
		setupPager(viewPager, pageFragments, pageTitles);
	}

	/**
	 * The offscreen limit of 1 keeps one neighbour page alive. Setting the listener replaces any
	 * earlier one, and swiping updates currentPage and rebinds the strip so the highlight follows.
	 */
	private void setupPager(ViewPager viewPager,
							List<JFTBaseFragment> fragments, List<String> titles) {
		MineHelper.SectionPagerAdapter adapter = new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(currentPage);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				if (categoryAdapter != null)
					categoryAdapter.notifyDataSetChanged();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Posted to the RecyclerView and run after 200 ms.
	 */
	private void scrollToCategoryDelayed(RecyclerView rv_types, int pos) {
		rv_types.postDelayed(() -> scrollToCategory(rv_types, pos), 200);
	}

	private void scrollToCategory(RecyclerView rv_types, int position) {
		if (categoryLayoutManager != null)
			categoryLayoutManager.smoothScrollToPosition(rv_types, new RecyclerView.State(), position);
	}

	/**
	 * Requests the stickerCategory list, and a null response changes nothing. On success the
	 * matching target category is moved to the front and the panel is rebuilt, with errors logged.
	 */
	private void loadCategories() {
		RequestParams param = new RequestParams(false, true, "stickerCategory", new CachingResponseListener<StickerCategoryInfo>() {
			@Override
			public void onResponse(StickerCategoryInfo response) {
				super.onResponse(response);
				if (response == null) {
					return;
				}
				try {
					categoryItems = response.data;
					if (StringUtils.isNotEmpty(targetCategoryId) && categoryItems != null) {
						for (StickerCategoryInfo.Item categoryItem : categoryItems) {
							if (StringUtils.isEqual(categoryItem.id, targetCategoryId)) {
								// Breaking right after the move keeps the for-each from continuing
								// over the list it just changed.
								categoryItems.remove(categoryItem);
								categoryItems.add(0, categoryItem);
								break;
							}
						}
					}
					refreshCategories();
				} catch (Exception E) {
					Logger.error(logTag4, E);
				}
			}
		});
		getActivity().activityHelper.execute(param);
	}

	/**
	 * Opens GIF search for the current selection, if that panel exists.
	 */
	private void refreshPresenter() {
		if (presenter != null)
			presenter.showEditView(getSelected());
	}

	/**
	 * Also releases the GIF search panel this panel created.
	 */
	@Override
	public void release() {
		super.release();
		if (presenter != null)
			presenter.release();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_sticker_info_layout;
	}

	/**
	 * Clears the selection in every page: network pages through resetSelection and the Emoji page
	 * through clearSelection.
	 */
	public void releaseFragments() {
		for (BaseFragment fragment : pageFragments) {
			if (fragment instanceof StickerFragment) {
				((StickerFragment) fragment).resetSelection();
			} else if (fragment instanceof LocalStickerFragment) {
				((LocalStickerFragment) fragment).clearSelection();
			}
		}
	}
}
}
