/*
 * Manages shape-mask layers on the editor timeline: adding a shape picked in ShapeClipPanel,
 * duplicating, trimming at the playhead, splitting into two layers, deleting and recoloring.
 * handleAction turns menu action codes into these operations, and handleEvent routes composition
 * reset, item refresh and delete events into them. Each edit records a label with reportEdit,
 * changes the MediaAsset or LayerAssetComposition in the composition, pushes it to the timeline
 * controller, and then updates the selected ItemView's config so the timeline strip matches.
 * showEditView pushes the shape menu and creates the color and shape child panels only once.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.RelativeLayout;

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
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;

import app.editor2.EditorItemType;
import app.editor2.ViewUtils;
import app.file.FileUtil;
import editor.EditorContext;
import timeline.TimelinePresenter;

public class ShapeHandler<T> extends BaseTimelineItemHandler<T> {

    /**
     * Created lazily in showEditView and registered in childHandlers; null until the editor is
     * first shown.
     */
    private ShapeClipPanel<ShapeClipPanel.ShapeClipListener> shapeBeanHandler;
    private TextColorPanel<TextColorPanel.ColorListener> colorHandler;

    public ShapeHandler(final EditorContext context, final RelativeLayout layout, final TimelinePresenter<T> handler) {
        super(context, layout, handler);
    }

    /**
     * Builds an item config keyed by the file key of the layer's URL, starting at the current
     * playhead and lasting the asset's duration as a SHAPE_MASK item, then selects it so later
     * actions apply to the new layer.
     */
    private void addLayerView(final LayerAssetComposition layer) {
        final MediaAsset media = layer.asset;
        final TimeRange range = media.getRange();
        final String path = this.getComposition().getUrl(media);
        final ItemView.ItemConfig itemConfig = this.createConfigWithDefaults(FileUtil.getFileKey(path), path, this.getCurrentTime(), range.getDurationL(), media, true, EditorItemType.SHAPE_MASK, buildLayerListener(layer));
        this.resetEditor();
        this.selectAssetItem(itemConfig.owner, media);
    }

    private void addShapeLayer(final ShapeBean shapeBean) {
        if (shapeBean != null && !TextUtils.isEmpty(shapeBean.filePath)) {
            this.reportEdit("添加形状");
            final String path = shapeBean.filePath;
            // A new shape lasts 3000000 microseconds, i.e. 3 s, starting at 0 within the asset.
            final TimeRange range = TimeRange.fromMicrosecond(0, 3000000);
            final MediaAsset media = new MediaAsset(path, range, this.getComposition().editorDirectory, MediaAsset.AssetType.SHAPE);
            final LayerAssetComposition layer = new LayerAssetComposition(media, false);
            layer.size = ViewUtils.fitSize(media, this.getTimelineController().getPreviewSize());
            // The size is fitted to the preview and then halved, e.g. a fitted 1080x1920 becomes
            // 540x960.
            layer.size = new Point(layer.size.x / 2, layer.size.y / 2);
            this.getComposition().layers.add(layer);
            // showingTime is in seconds: a playhead of 2500000 microseconds gives 2.5.
            layer.showingTime = this.getCurrentTime() / 1E06;
            this.getTimelineController().addLayer(layer);
            this.addLayerView(layer);
        }
    }

    private void duplicateLayer() {
        if (this.getSelectedAsset() == null) {
            return;
        }
        final LayerAssetComposition composition = this.getTimelineController().findLayerComposition(this.getSelectedAsset());
        if (composition == null) {
            return;
        }
        this.reportEdit("复制裁窗");
        // The copy is made by serializing the selected layer to JSON and rebuilding it in the
        // editor directory, so it is a separate object from the original.
        final JsonObject txt = (JsonObject) composition.toJson();
        final LayerAssetComposition new_layer = new LayerAssetComposition(txt, editorContext.getEditorDirectory());
        editorContext.getComposition().layers.add(new_layer);
        this.getTimelineController().addLayer(new_layer);
        this.addLayerView(new_layer);
        // Posting SelectedAsset moves the selection to the copy for other listeners.
        this.getEventBus().post(new SelectedAsset(new_layer.asset));
    }

    /**
     * Trims the selected layer at the playhead without creating a new one. Left keeps the part
     * after the playhead: with start 2 s and duration 5 s (end 7 s), a playhead at 4 s gives start
     * 4 s and duration 3 s. Right keeps the part before it, giving duration 4 - 2 = 2 s.
     */
    private void splitLayer(final boolean isLeft) {
        final MediaAsset selected_asset = this.getSelectedAsset();
        if (selected_asset == null) {
            return;
        }
        final LayerAssetComposition composition = this.getTimelineController().findLayerComposition(selected_asset);
        if (composition == null) {
            return;
        }
        final long cur_time = this.getCurrentTime();
        final long start_time = composition.getShowingTimeL();
        final long end_time = selected_asset.getRange().getDurationL() + start_time;
        //左边
        if (isLeft) {
            if (cur_time >= end_time) {
                return;
            }
            this.reportEdit("分割左边");
            // The end point stays fixed, so the new duration is measured from it, and the item
            // config's start is recomputed from showingTime so both agree.
            composition.showingTime = (double) cur_time / microsecondUnit;
            selected_asset.getRange().setDuration(end_time - cur_time);
            //同步itemConfig
            final ItemView.ItemConfig itemConfig = this.selectedView.getItemConfig();
            itemConfig.duration = selected_asset.getRange().getDurationL();
            itemConfig.startTime = (long) (composition.showingTime * microsecondUnit);

        } else {
            //右边
            final long new_duration = cur_time - start_time;
            // A playhead at or before the start would leave no duration, so nothing changes.
            if (new_duration <= 0) {
                return;
            }
            this.reportEdit("分割右边");
            selected_asset.getRange().setDuration(new_duration);
            this.selectedView.getItemConfig().duration = selected_asset.getRange().getDurationL();
        }
        // Both branches push the trimmed asset to the controller and redraw the visible items.
        this.getTimelineController().refreshAsset(selected_asset);
        this.refreshVisibleItems();
    }

    /**
     * Splits the selected layer into two at the playhead. The playhead must be inside [in_point,
     * out_point): with in 2 s, out 7 s and playhead 4 s, the left part shrinks to 2 s and a new
     * right layer of 3 s is placed at 4 s.
     */
    private void splitShapeLayer() {
        final MediaAsset selected_asset = this.getSelectedAsset();
        if (selected_asset == null) {
            return;
        }
        final LayerAssetComposition composition = this.getTimelineController().findLayerComposition(this.getSelectedAsset());
        if (composition == null) {
            return;
        }
        final long cur_time = this.getCurrentTime();
        final long in_point = composition.getShowingTimeL();
        final long out_point = this.getSelectedAsset().getRange().getDurationL() + in_point;
        //开始时间不对
        if (cur_time < in_point) {
            return;
        }
        //结束时间不对
        if (cur_time >= out_point) {
            return;
        }
        final long new_duration = cur_time - in_point;
        // A left part shorter than timeStep is refused with a toast.
        if (new_duration < timeStep) {
            this.getActivity().showToast("分割最短时间为0.1s");
            return;
        }
        this.reportEdit("分割形状");
        //改左边的出点
        this.getSelectedAsset().getRange().setDuration(new_duration);
        //同步itemConfig
        this.selectedView.getItemConfig().duration = this.getSelectedAsset().getRange().getDurationL();
        this.getTimelineController().refreshAsset(this.getSelectedAsset());
        this.refreshVisibleItems();
        //添加右边
        final JsonObject txt = (JsonObject) this.getSelectedAsset().toJson();
        final MediaAsset new_asset = new MediaAsset(txt, this.getComposition().editorDirectory, true);//右边复制从0开始
        // The right part's length is out_point - cur_time, converted with microsecondUnit.
        new_asset.range = new TimeRange(0, (double) (out_point - cur_time) / microsecondUnit);
        final LayerAssetComposition new_layer = new LayerAssetComposition(new_asset, false);
        // The right layer's size is refitted and halved like a new shape, not copied from the left
        // layer.
        new_layer.size = ViewUtils.fitSize(new_asset, this.getTimelineController().getPreviewSize());
        new_layer.size = new Point(new_layer.size.x / 2, new_layer.size.y / 2);
        this.getComposition().layers.add(new_layer);
        new_layer.showingTime = this.getCurrentTime() / 1E06;
        this.addLayerView(new_layer);
        this.getTimelineController().addLayer(new_layer);
    }

    //片元删除
    private void deleteShapeLayer(final Object removed) {
        // Only MediaAsset results are removed; the shape panel's selection is reset so it no
        // longer shows the deleted shape.
        if (removed instanceof MediaAsset) {
            this.reportEdit("删除形状");
            this.getTimelineController().removeAsset((MediaAsset) removed);
            if (this.shapeBeanHandler != null) {
                this.shapeBeanHandler.resetSelection();
            }
        }
    }

    //颜色
    private void setShapeColor(final float r, final float g, final float b, final float a) {
        if (this.getSelectedAsset() == null) {
            return;
        }
        // Components in 0..1 are scaled by 255, truncated and packed as ARGB hex: r=1, g=0.5, b=0,
        // a=1 gives 255, 127, 0 with alpha 255 and the string "#ffff7f00".
        this.getSelectedAsset().shapeBackColor = String.format("#%08x", Color.argb((int) (a * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255)));
        this.resetEditor();
    }

    @Override
    public void handleAction(final int type) {
        super.handleAction(type);
        // Some action pairs lead to the same operation: 26 and 36867 split, and 6 and 36869
        // delete.
        switch (type) {
            case 26:
            case 36867: {
                this.splitShapeLayer();
                break;
            }
            case 36865: {
                this.duplicateLayer();
                break;
            }
            case 36868: {
                this.splitLayer(false);
                break;
            }
            case 36866: {
                this.splitLayer(true);
                break;
            }
            case 6:
            case 36869:
                // removeSelectedItem gets deleteShapeLayer as its callback for whatever it
                // removes.
                this.removeSelectedItem(this::deleteShapeLayer);
                break;
            case 31: {
                if (this.shapeBeanHandler != null) {
                    this.shapeBeanHandler.showEditView(this.getSelected());
                }
                break;
            }
            case 11: {
                if (this.colorHandler != null) {
                    this.colorHandler.showEditView(this.getSelected());
                }
                break;
            }
        }
    }

    @Override
    public void handleEvent(final BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof ResetCompositionEvent) {
            // A composition reset rebuilds the shape items on the timeline.
            this.refreshItemsByType(TimelineViewType.TAG_VIEW_SHAPE, false);
        } else if (event instanceof ItemViewRefreshEvent) {
            this.updateShapeRanges();
        } else if (event instanceof DeleteMediaAsset) {
            // Delete events reuse the delete action path.
            this.handleAction(6);
        }
    }

    @Override
    public void showEditView(final SelectedAsset selected) {
        super.showEditView(selected);
        // Menu actions from the shape menu come back through handleAction.
        EditMenuManager.getInstance().pushMenu(FuncItemType.ShaperMain, selected, this::handleAction);

        if (this.colorHandler == null) {
            // The color panel's callback sends each r, g, b, a choice to setShapeColor for the
            // selected asset.
            this.childHandlers.add(this.colorHandler = new TextColorPanel(editorContext, this.parentLayout, this.createEditCallback((TextColorPanel.ColorListener) (r, g, b, a) -> this.setShapeColor(r, g, b, a))));
        }
        if (this.shapeBeanHandler == null) {//选择形状
            this.childHandlers.add(this.shapeBeanHandler = new ShapeClipPanel(editorContext, this.parentLayout, this.createEditCallback(new ShapeClipPanel.ShapeClipListener() {
                @Override
                public void onShapeChanged(final ShapeBean item) {
                    //panel 变化
                    if (ShapeHandler.this.getSelectedAsset() != null && ShapeHandler.this.selectedView != null) {
                        // Only when a shape and its view are selected, the view's path and image
                        // are updated to the composition URL of the changed asset.
                        final String path = ShapeHandler.this.getComposition().getUrl(ShapeHandler.this.getSelectedAsset());
                        ShapeHandler.this.selectedView.getItemConfig().filePath = path;
                        ShapeHandler.this.selectedView.setImage(path);
                    }
                }

                @Override
                public void onShapeAdded(final ShapeBean item) {
                    // Adding from the panel creates a new 3 s layer at the playhead.
                    ShapeHandler.this.addShapeLayer(item);
                }

                @Override
                public void onShapeRemoved(final ShapeBean item) {
                    // Removing from the panel goes through the same delete action as the menu.
                    ShapeHandler.this.handleAction(6);
                }
            })));
        }
        // Visible items are refreshed before the shape items are rebuilt with the flag set to
        // true.
        this.refreshVisibleItems();
        this.refreshItemsByType(TimelineViewType.TAG_VIEW_SHAPE, true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_handler_layout;
    }
}
