/*
 * Shows a four-column grid of shapes and applies the tapped one to the current asset. Building the
 * list also sizes each cell from the screen width. A tap on a new shape saves its drawable to a
 * PNG under the editor directory once, then either re-points the selected asset at that file and
 * refreshes the timeline, or reports a newly added shape. A tap on the already selected cell
 * clears the selection instead. The grid highlight is driven only by `selectedPosition`, which
 * each tap updates before the grid is redrawn.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.ShapeBean;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.ui.template.model.MediaAsset;

import display.DensityUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import editor.EditorContext;
import app.file.FileUtil;
import log.Logger;
import util.KeyboardUtils;

import java.util.List;

public class ShapeClipPanel<T extends ShapeClipPanel.ShapeClipListener> extends TimelineEditHandler<T> {
    /**
     * Rebuilt on every show, so it always reflects the shape list as read at that time.
     */
    private RecyclerAdapter adapter;
    private ShapeBean selectedShape = null;
    /**
     * Adapter position of the highlighted cell; -1 means nothing is highlighted and matches no
     * real position.
     */
    private int selectedPosition = -1;

    public interface ShapeClipListener extends EditorListener {
        void onShapeChanged(ShapeBean shapeBean);

        void onShapeAdded(ShapeBean shapeBean);

        void onShapeRemoved(ShapeBean shapeBean);
    }

    public ShapeClipPanel(EditorContext editorContext, RelativeLayout editLayout, TimelinePresenter<T> editTarget) {
        super(editorContext, editLayout, editTarget);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_clip_rect;
    }

    private void setupShapeList(RecyclerView rvRects) {
        selectedPosition = -1;

        List<ShapeBean> shapeBeans = VevEditBean.getInstance().getAllShapeBean(getActivity());
        // Four columns with five 10dp gaps share the screen width. For example, a 1080px screen at
        // density 3 gives (1080 - 5 * 30) / 4 = 232px per cell, and the icon is then 232 - 45 =
        // 187px.
        int itemSize = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 10) * 5) / 4;
        int iconSize = itemSize - DensityUtils.dpToPx(getActivity(), 15);
        // This method runs on every show, so the spacing decoration is added only when none is
        // present; adding it each time would stack the spacing.
        if (rvRects.getItemDecorationCount() == 0) {
            rvRects.addItemDecoration(new GridSpacingItemDecoration(4, ScreenUtils.dip2px(getActivity(), 10), false));
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        rvRects.setLayoutManager(gridLayoutManager);
        rvRects.setItemViewCacheSize(100);
        adapter = new RecyclerAdapter<ShapeBean>(getActivity(), shapeBeans, new int[]{R.layout.item_clip_shape_view2}) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Holders are marked non-recyclable on both bind paths, so each view keeps the
                // sizes and click listener set for its own item.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }

            @Override
            protected void convert(final ViewHolder holder, final ShapeBean shapeBean) {
                LinearLayout container = holder.getView(R.id.ll_con);
                container.setPadding(0, 0, 0, 0);
                // The cell and icon parameters are cast to grid and relative-layout types, so the
                // item layout's root and icon parent must be of those kinds or the cast throws.
                ViewGroup.LayoutParams ll_con_params = container.getLayoutParams();
                ((GridLayoutManager.LayoutParams) ll_con_params).height = itemSize;
                ((GridLayoutManager.LayoutParams) ll_con_params).width = itemSize;
                container.setLayoutParams((GridLayoutManager.LayoutParams) ll_con_params);
                ImageView icon = holder.getView(R.id.iv_img);
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                ((RelativeLayout.LayoutParams) params).width = iconSize;
                ((RelativeLayout.LayoutParams) params).height = iconSize;
                icon.setLayoutParams(params);
                holder.setImageResource(R.id.iv_img, shapeBean.resId);
                holder.setText(R.id.tv_name, shapeBean.name);
                // The background view marks the selected cell; every other cell keeps it invisible
                // so the grid's layout does not shift.
                holder.getView(R.id.iv_img_bg).setVisibility(selectedPosition == holder.getItemPosition() ? View.VISIBLE : View.INVISIBLE);
                KeyboardUtils.tintImage(getActivity(), holder.getView(R.id.iv_img), shapeBean.resId, R.color.color_white);
                holder.getItemView().setTag(shapeBean);
                holder.getItemView().setOnClickListener(v -> {
                    try {
                        // A second tap on the highlighted cell deselects it, posts a selection
                        // event with no asset, and redraws the grid without touching the asset.
                        if (selectedPosition == holder.getItemPosition()) {
                            selectedPosition = -1;
                            selectedShape = null;
                            if (editTarget != null) {
                                ((ShapeClipListener) editTarget).onShapeRemoved(selectedShape);
                            }
                            getEventBus().post(new SelectedAsset((MediaAsset) null));
                            notifyDataSetChanged();
                            return;
                        }
                        selectedPosition = holder.getItemPosition();
                        // The PNG is written only the first time a shape is used; its path is kept
                        // on the bean, so later taps reuse the same file.
                        if (TextUtils.isEmpty(shapeBean.filePath)) {
                            String shapePath = FileUtil.joinPaths(getComposition().editorDirectory, "assets", "jy_shape" + FileUtil.generateRandomPngName());
                            if (!FileUtil.saveDrawableAsPng(getActivity(), shapeBean.resId, shapePath)) {
                                Logger.logError(logTag, "saveSVGToLocal failed");
                                // If the PNG cannot be written, the tap stops here: no listener is
                                // called and the grid is not redrawn.
                                return;
                            }
                            shapeBean.filePath = shapePath;
                        }
                        selectedShape = shapeBean;
                        // With an asset selected, the shape replaces that asset's source file and
                        // the timeline redraws it; with none selected, the listener is told a
                        // shape was added.
                        if (getSelectedAsset() != null) {
                            getSelectedAsset().setRealPath(shapeBean.filePath, getComposition().editorDirectory, MediaAsset.AssetType.Asset);
                            getTimelineController().refreshAsset(getSelectedAsset());
                            if (editTarget != null) {
                                ((ShapeClipListener) editTarget).onShapeChanged(selectedShape);
                            }
                        } else {
                            if (editTarget != null) {
                                ((ShapeClipListener) editTarget).onShapeAdded(selectedShape);
                            }
                        }
                        // A full redraw moves the highlight, since the old and new selected cells
                        // both need rebinding.
                        notifyDataSetChanged();
                    } catch (Exception exception) {
                        Logger.logException(logTag, exception);
                    }
                });
            }
        };
        rvRects.setAdapter(adapter);
    }

    /**
     * The adapter is only created in showEditView; before that, only the position is cleared.
     */
    public void resetSelection() {
        selectedPosition = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        // The list and its adapter are built again on every show; the spacing decoration is added once.
        super.showEditView(selectedAsset);
        // The grid is looked up in the content view that the superclass has just prepared.
        RecyclerView rvRects = contentView.findViewById(R.id.rv_rects);
        setupShapeList(rvRects);
    }

}
