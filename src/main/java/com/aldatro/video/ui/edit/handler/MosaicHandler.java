/*
 * Edits mosaic layers on the timeline. showEditView pushes the mosaic main menu, lazily builds the
 * shape selector and the intensity slider, redraws mosaic items and sets the empty-close callback.
 * handleAction maps menu codes to add, copy, cut, split, delete, intensity refresh and the type
 * popup. Each new layer is appended to the composition's mosaics list, the controller refreshes
 * mosaics, and addMosaicLayer creates and selects its item. The selected layer is read from
 * selectedView's tag, so edits need both a selected asset and a selected view. A layer's timeline
 * start, showingTime, is in seconds; getCurrentTime and item configs use long values scaled by
 * 1E06 or microsecondUnit.
 */
package com.aldatro.video.ui.edit.handler;

import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.DeleteMediaAsset;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.ShapeBean;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;

import app.editor2.EditorItemType;
import app.editor2.ViewUtils;
import editor.EditorContext;
import app.file.FileUtil;
import app.popup.MosaicPopup;
import timeline.TimelinePresenter;

/**
 * 马赛克编辑器
 *
 */
public class MosaicHandler<T> extends BaseTimelineItemHandler<T> {
    /**
     * Both panels are created once in showEditView and reused afterwards.
     */
    private ShapeClipPanel<ShapeClipPanel.ShapeClipListener> shapeSelector;
    private BubbleSeekBarHandler<BubbleSeekBarHandler.SeekProgressListener> intensityPanel;

    public MosaicHandler(EditorContext dialog, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(dialog, parentLayout, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }

    /**
     * The item's name is the file key of the asset's URL. It starts at the playhead and takes its
     * length from the asset range. The editor is reset before the new item is selected.
     */
    private void addMosaicLayer(MosaicLayer mosaic) {
        MediaAsset asset = mosaic.asset;
        TimeRange newAssetRange = asset.getRange();
        String mosaicPath = getComposition().getUrl(asset);
        ItemView.ItemConfig itemConfig = createConfigWithDefaults(FileUtil.getFileKey(mosaicPath), mosaicPath, getCurrentTime(),
                newAssetRange.getDurationL(), mosaic, true, EditorItemType.MOSAIC, buildMosaicListener(mosaic));
        resetEditor();
        selectAssetItem(itemConfig.owner, asset);
    }

    /**
     * New layers last 3,000,000 microseconds (3 s), with an empty path and SHAPE type. The layer
     * is sized to fit the preview and then halved, so a 1080x608 fit becomes 540x304. A playhead
     * of 4,500,000 gives a showingTime of 4.5.
     */
    private void addShapeMosaic() {
        reportEdit("添加马赛克");
        TimeRange defaultRange = TimeRange.fromMicrosecond(0, 3000 * 1000);
        MediaAsset mediaAsset = new MediaAsset("", defaultRange, getComposition().editorDirectory, MediaAsset.AssetType.SHAPE);
        MosaicLayer mosaic = new MosaicLayer(mediaAsset, false);
        mosaic.size = ViewUtils.fitSize(mosaic.asset, getTimelineController().getPreviewSize());
        mosaic.size = new Point(mosaic.size.x / 2.0, mosaic.size.y / 2.0);
        getComposition().mosaics.add(mosaic);
        mosaic.showingTime = getCurrentTime() / 1E06;
        getTimelineController().refreshMosaics();
        addMosaicLayer(mosaic);
    }

    /**
     * Copies the selected layer's asset through JSON and keeps its size. The copy is placed at the
     * playhead.
     */
    private void copyMosaic() {
        if (getSelectedAsset() == null) return;
        LayerAssetComposition selectedMosaic = getSelectedMosaic();
        if (selectedMosaic == null) return;
        reportEdit("马赛克复制");
        MediaAsset mediaAsset = new MediaAsset((JsonObject) selectedMosaic.asset.toJson(), editorContext.getComposition().editorDirectory);
        MosaicLayer newLayer = new MosaicLayer(mediaAsset, false);
        newLayer.size = new Point(selectedMosaic.size.x, selectedMosaic.size.y);
        editorContext.getComposition().mosaics.add(newLayer);
        newLayer.showingTime = getCurrentTime() / 1E06;
        getTimelineController().refreshMosaics();
        addMosaicLayer(newLayer);
    }

    /**
     * The offset must be at least timeStep and the playhead must lie before the layer's end.
     * Example: start 2,000,000 and duration 3,000,000 give an end of 5,000,000; a playhead of
     * 3,000,000 gives an offset of 1,000,000. A left cut moves the start to the playhead with
     * duration 2,000,000. A right cut keeps duration 1,000,000.
     */
    private void cutMosaic(boolean isLeft) {
        MediaAsset selectedAsset = getSelectedAsset();
        if (selectedAsset == null) {
            return;
        }
        LayerAssetComposition selectedMosaic = getSelectedMosaic();
        if (selectedMosaic == null) return;
        long currentTime = getCurrentTime();
        long startTimeL = selectedMosaic.getShowingTimeL();
        long endTimeL = startTimeL + selectedAsset.getRange().getDurationL();
        long rightDuration = currentTime - startTimeL;
        if (rightDuration < timeStep) {
            return;
        }
        if (currentTime >= endTimeL) return;
        if (isLeft) {
            reportEdit("马赛克分割左边");
            selectedMosaic.showingTime = currentTime * 1d / microsecondUnit;
            selectedAsset.getRange().setDuration(endTimeL - currentTime);
            ItemView.ItemConfig itemConfig = selectedView.getItemConfig();
            itemConfig.duration = selectedAsset.getRange().getDurationL();
            // Converted back from seconds so the item lines up with the new showingTime.
            itemConfig.startTime = (long) (selectedMosaic.showingTime * microsecondUnit);
        } else {
            reportEdit("马赛克分割右边");
            selectedAsset.getRange().setDuration(rightDuration);
            selectedView.getItemConfig().duration = selectedAsset.getRange().getDurationL();
        }
        getTimelineController().refreshMosaics();
        refreshVisibleItems();
    }

    /**
     * The original is cut to the playhead offset, and a JSON copy takes the remainder starting at
     * the playhead. With the example above, the original keeps 1,000,000 and the copy gets
     * 2,000,000. Offsets shorter than timeStep show a toast and change nothing.
     */
    private void splitMosaic() {
        if (getSelectedAsset() == null) {
            return;
        }
        LayerAssetComposition selectedMosaic = getSelectedMosaic();
        if (selectedMosaic == null) return;
        long currentTime = getCurrentTime();
        long startTimeL = selectedMosaic.getShowingTimeL();
        long endTimeL = startTimeL + getSelectedAsset().getRange().getDurationL();
        if (currentTime < startTimeL) return;
        if (currentTime >= endTimeL) return;
        long rightDuration = currentTime - startTimeL;
        if (rightDuration < timeStep) {
            getActivity().showToast("分割最短时间为0.1s");
            return;
        }
        reportEdit("马赛克分割");
        getSelectedAsset().getRange().setDuration(rightDuration);
        selectedView.getItemConfig().duration = getSelectedAsset().getRange().getDurationL();
        getTimelineController().refreshAsset(getSelectedAsset());
        refreshVisibleItems();

        MediaAsset mediaAsset = new MediaAsset((JsonObject) selectedMosaic.asset.toJson(), editorContext.getEditorDirectory());
        // Range of the new piece is in seconds: the remaining long time divided by
        // microsecondUnit, starting at 0.
        mediaAsset.range = new TimeRange(0, (endTimeL - currentTime) / (double) microsecondUnit);
        MosaicLayer newLayer = new MosaicLayer(mediaAsset, false);
        newLayer.size = new Point(selectedMosaic.size.x, selectedMosaic.size.y);
        editorContext.getComposition().mosaics.add(newLayer);
        newLayer.showingTime = getCurrentTime() / 1E06;
        getTimelineController().refreshMosaics();
        addMosaicLayer(newLayer);
    }

    private void showMosaicTypeMenu() {
        // The chosen type comes back through changeMosaicType.
        new MosaicPopup(getActivity(), this::changeMosaicType).showAtBottom(R.layout.music_handler_layout);
    }

    /**
     * Returns the layer only when the selected view's tag is a MosaicLayer and an asset is
     * selected.
     */
    private MosaicLayer getSelectedMosaic() {
        if (getSelectedAsset() != null && selectedView != null) {
            Object tag = selectedView.getTag();
            if (tag instanceof MosaicLayer) {
                return (MosaicLayer) tag;
            }
        }
        return null;
    }

    /**
     * Objects that are not a MosaicLayer are ignored.
     */
    private void deleteMosaic(Object asset) {
        if (asset instanceof MosaicLayer) {
            reportEdit("删除马赛克");
            getTimelineController().removeMosaic((MosaicLayer) asset);
        }
    }

    /**
     * 修改马赛克样式
     *
     * @param newType 马赛克样式
     */
    private void changeMosaicType(MosaicLayer.MosaicType newType) {
        MosaicLayer selectedMosaic = getSelectedMosaic();
        if (selectedMosaic == null) return;
        reportEdit("马赛克类型");
        selectedMosaic.mosaicType = newType.name();
        // The layer is removed and added again so the controller rebuilds it with the new type.
        getTimelineController().removeMosaic(selectedMosaic);
        getTimelineController().addMosaic(selectedMosaic);
        resetEditor();
    }

    /**
     * If a keyframe is selected, it and the base numOfGrid both take the value. If not, but
     * keyframes exist, a default keyframe is added to hold it. With no keyframes only numOfGrid
     * changes. The editor is reset even when nothing is selected.
     */
    private void setFilterIntensity(float intensity) {
        MosaicLayer mosaicLayer = getSelectedMosaic();
        if (mosaicLayer != null) {
            Keyframe frame = editorContext.getSelectedKeyframe();
            if (frame != null) {
                frame.filterIntensity = intensity;
                mosaicLayer.numOfGrid = intensity;
            } else {
                if (!mosaicLayer.asset.keyframes.isEmpty()) {
                    addAssetKeyframeDefault(mosaicLayer.asset).filterIntensity = intensity;
                } else {
                    mosaicLayer.numOfGrid = intensity;
                }
            }
        }
        resetEditor();
    }

    private void updateIntensityFromKeyframe() {
        if (getSelectedAsset() == null || selectedView == null) return;
        MosaicLayer selectedMosaic = getSelectedMosaic();
        if (selectedMosaic == null) return;
        if (intensityPanel == null) return;
        // Reads the keyframe value at the playhead, with numOfGrid passed as the default, and
        // shows it on the slider.
        float intensity = ViewUtils.getKeyframeValue(selectedMosaic.asset.keyframes, getCurrentTime(), selectedMosaic.numOfGrid);
        intensityPanel.bindAsset(getSelected(), intensity);
    }

    @Override
    public void handleAction(int type) {
        super.handleAction(type);
        switch (type) {
            case 1:
                addShapeMosaic();
                break;
            case 36865:
                copyMosaic();
                break;
            case 36866:
                cutMosaic(true);
                break;
            case 36868:
                cutMosaic(false);
                break;
            case 36867:
                splitMosaic();
                break;
            case 36869:
            case 6:
                removeSelectedItem(this::deleteMosaic);
                break;
            case 57:
                updateIntensityFromKeyframe();
                break;
            case 100:
                showMosaicTypeMenu();
                break;
        }
    }

    /**
     * A DeleteMediaAsset event is routed to the delete action, code 6.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof ResetCompositionEvent) {
            refreshItemsByType(TimelineViewType.TAG_VIEW_MOSAIC, false);
        } else if (event instanceof ItemViewRefreshEvent) {
            updateMosaicRanges();
        } else if (event instanceof DeleteMediaAsset) {
            handleAction(6);
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        EditMenuManager.getInstance().pushMenu(FuncItemType.MosaicMain, selectedAsset, this::handleAction);
        if (shapeSelector == null) {
            // A shape change only swaps the selected item's icon; removing a shape deletes the
            // selected item through action code 6.
            shapeSelector = new ShapeClipPanel<>(editorContext, parentLayout, createEditCallback(new ShapeClipPanel.ShapeClipListener() {
                @Override
                public void onShapeAdded(ShapeBean shapeBean) {
                }

                @Override
                public void onShapeChanged(ShapeBean shapeBean) {
                    if (getSelectedAsset() == null || selectedView == null) return;
                    selectedView.setDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.icon_fsux));
                }

                @Override
                public void onShapeRemoved(ShapeBean shapeBean) {
                    handleAction(6);
                }
            }));
        }
        if (intensityPanel == null) {
            // Slider movements go straight to setFilterIntensity.
            intensityPanel = new BubbleSeekBarHandler<>(editorContext, parentLayout,
                    createEditCallback((BubbleSeekBarHandler.SeekProgressListener) this::setFilterIntensity)
            );
        }
        refreshItemsByType(TimelineViewType.TAG_VIEW_MOSAIC, true);
        setEmptyCloseCallback();
    }
}
