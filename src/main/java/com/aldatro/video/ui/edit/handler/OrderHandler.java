/*
 * Lets the user reorder and delete the clips of a video composition from a horizontal strip of
 * thumbnails, and keeps the overlay timing in step with the new order. The handler builds an
 * AssetItem list from the composition's assets and shows it through MyAdapter. The touch callback
 * turns long-press drags into swaps of that list while the finger moves, then into a single drop
 * when the drag ends. On drop, shiftTimeline moves the start times of layers, text, effects and
 * mosaics that lie inside the affected clips. It then rebuilds the composition's asset list from
 * the reordered items. The highlighted thumbnail follows the playhead whenever playback is paused.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.ItemViewRefreshEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoEffects;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsClip;
import com.meicam.sdk.NvsVideoClip;

import app.editor2.IconCacheManager;
import util.ClickDebounceUtil;
import log.Logger;
import editor.EditorContext;
import util.KeyboardUtils;
import util.TimeFormatUtils;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderHandler<T> extends TimelineEditHandler<T> {
    /**
     * Created in showEditView, so it is null until the view is first shown; handleEvent checks for
     * that.
     */
    private MyAdapter adapter;
    /**
     * Display order of the strip. During a drag it is reordered ahead of the composition's asset
     * list, which only catches up in shiftTimeline.
     */
    private List<AssetItem> items;
    private RecyclerView recyclerView;
    private TextView deleteView;
    /**
     * Position of the highlighted thumbnail in items; -1 until showEditView computes it from the
     * playhead.
     */
    private int selectedIndex = -1;
    protected AssetEditHandler<AssetEditHandler.AssetClickListener> editController;

    public OrderHandler(EditorContext edi, RelativeLayout parentLayout, AssetEditHandler<AssetEditHandler.AssetClickListener> edit, TimelinePresenter<T> presenter) {
        super(edi, parentLayout, presenter);
        editController = edit;
    }

    /**
     * Removes the highlighted asset from both the controller and the strip, with fast repeated
     * clicks ignored. selectedIndex is not changed, so the item that slides into that position
     * becomes highlighted. Any exception, such as an index out of range, is only logged.
     */
    private void onDeleteClicked(View view) {
        try {
            if (!ClickDebounceUtil.isFastClick()) {
                AssetItem item = items.get(selectedIndex);
                editController.removeAsset(item.asset);
                items.remove(selectedIndex);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_order;
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        // A reset replaces the whole composition, so the strip is rebuilt from its assets.
        if (event instanceof ResetCompositionEvent) {
            ResetCompositionEvent resetEvent = (ResetCompositionEvent) event;
            loadItems(resetEvent.getComposition().getAssets());
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the playhead to a strip position: it finds the video clip under the current time, then
     * its asset, then that asset's index in the composition. It falls back to 0 when the clip has
     * no asset; indexOf can still give -1 if the asset is not in the list.
     */
    private int findSelectedIndex() {
        NvsVideoClip clip = getVideoTrack().getClipByTimelinePosition(getCurrentTime());
        MediaAsset ma = getTimelineController().getAssetOfClip(clip);
        if (ma != null) {
            return getComposition().getAssets().indexOf(ma);
        }
        return 0;
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        loadItems(getComposition().getAssets());
        recyclerView = contentView.findViewById(R.id.rv_videos);
        deleteView = contentView.findViewById(R.id.tv_delete);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Consuming every touch on the main panel stops taps from reaching the views underneath
        // it.
        contentView.findViewById(R.id.ll_main).setOnTouchListener((v, event) -> true);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        selectedIndex = findSelectedIndex();
        // Long-press drag is enabled by the callback, and MyAdapter receives its move, select and
        // drop notifications.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        setEmptyCloseCallback();
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                // Confirming closes the panel and posts the current selection so other handlers
                // can react to it.
                parentLayout.removeView(contentView);
                getEventBus().post(new SelectedAsset(getSelectedAsset()));
            }

            @Override
            public void close() {

            }
        });
        deleteView.setOnClickListener(v -> onDeleteClicked(v));
        // The subscription goes into disposables, so it lasts only as long as they do.
        disposables.add(editorContext.observeTime(this::onTimelineChanged));
    }

    /**
     * Highlight changes are skipped while playing, so the strip only follows seeks made while
     * paused.
     */
    private void onTimelineChanged(Long aLong) throws Throwable {
        int i = findSelectedIndex();
        if (i != selectedIndex && !isPlaying()) {
            selectedIndex = i;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a new list rather than clearing the old one; the adapter reads the field, so it picks
     * up the new list on the next notify.
     */
    private void loadItems(List<MediaAsset> assets) {
        items = new ArrayList<>();
        for (MediaAsset asset : assets) {
            AssetItem item = new AssetItem();
            item.url = getComposition().getUrl(asset);
            item.duration = asset.range.getDurationL();
            item.asset = asset;
            items.add(item);
        }
    }

    public interface ItemMoveListener {
        void onItemClear(RecyclerView.ViewHolder holder);

        void onItemDrop(RecyclerView.ViewHolder holder, int from, int to);

        void onItemSelect(RecyclerView.ViewHolder holder);

        void onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder);
    }

    public class AssetItem {
        public String url;
        public long duration;
        public MediaAsset asset;
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> implements ItemMoveListener {

        /**
         * Moves the playhead to the in point of the clip at the given composition index. This is
         * done only when an edit callback is set and the asset still has a clip; failures are
         * logged as warnings.
         */
        private void seekToAsset(int selected) {
            try {
                MediaAsset asset = getComposition().getAssets().get(selected);
                if (editCallback != null) {
                    NvsClip clip = getTimelineController().getClipForAsset(asset);
                    if (clip != null) {
                        editCallback.seekTo(clip.getInPoint(), true);
                    }
                }
            } catch (Exception ex) {
                Logger.warn("OrderHandler", ex.getMessage());
            }
        }

        @Override
        public void onItemSelect(RecyclerView.ViewHolder holder) {
            // The enlarged item marks the one being dragged; onItemClear restores normal size.
            holder.itemView.setScaleX(1.2f);
            holder.itemView.setScaleY(1.2f);
            KeyboardUtils.hideKeyboard(getActivity());
        }

        @Override
        public void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            try {
                int first = source.getAdapterPosition();
                int second = target.getAdapterPosition();
                if (first < items.size() && second < items.size()) {
                    reportEdit("\u6392\u5e8f");
                    Collections.swap(items, first, second);
                    notifyItemMoved(first, second);
                }
                // Resets the drag scale after every step.
                onItemClear(source);
            } catch (Exception ex) {
                Logger.error(logTag, ex);
            }
        }

        @Override
        public void onItemClear(RecyclerView.ViewHolder holder) {
            holder.itemView.setScaleX(1.0f);
            holder.itemView.setScaleY(1.0f);
        }

        /**
         * Both indices refer to the composition's old order, which is still in place because only
         * items has been reordered so far. New start times are first gathered from the old times
         * of every clip in the range, and only then written back. This keeps an entity that has
         * already moved from being matched again. Example, moving C backwards with A [0,2), B
         * [2,5), C [5,9): offset is 5 and shift is 4, so A and B entities gain 4 while C entities
         * lose 5. That gives C [0,4), A [4,6), B [6,9).
         */
        private void shiftTimeline(int source_i, int target_i) {
            try {
                List<TimeOffsetEntry> layers = new ArrayList<>();
                List<TimeOffsetEntry> videoEntities = new ArrayList<>();
                List<TimeOffsetEntry> musics = new ArrayList<>();
                List<TimeOffsetEntry> mosaics = new ArrayList<>();
                MediaAsset source = getComposition().getAssets().get(source_i);
                NvsClip sourceClip = getTimelineController().getClipForAsset(source);
                // Clip points are divided by microsecondUnit so they share units with the
                // entities' start times.
                double sourceEnd = (double) sourceClip.getOutPoint() / microsecondUnit;
                double sourceStart = (double) sourceClip.getInPoint() / microsecondUnit;
                MediaAsset target = getComposition().getAssets().get(target_i);
                NvsClip targetClip = getTimelineController().getClipForAsset(target);
                double targetEnd = (double) targetClip.getOutPoint() / microsecondUnit;
                double targetStart = (double) targetClip.getInPoint() / microsecondUnit;
                // Entities in clips outside the target_i..source_i range are never collected and
                // keep their times.
                if (source_i > target_i) {
                    // 往前移，中间的元素往后偏移
                    double offset = sourceStart - targetStart;
                    for (int offset_i = target_i; offset_i <= source_i; offset_i++) {
                        MediaAsset asset = getComposition().getAssets().get(offset_i);
                        NvsClip clip = getTimelineController().getClipForAsset(asset);
                        double end = (double) clip.getOutPoint() / microsecondUnit;
                        double start = (double) clip.getInPoint() / microsecondUnit;
                        if (offset_i != source_i) {
                            double shift = sourceEnd - sourceStart;// 应该往后偏移的数量 > 0
                            // Passing -shift makes collectShiftedEntries add the moved clip's
                            // length, pushing these entities later.
                            collectShiftedEntries(layers, videoEntities, musics, mosaics, start, end, -shift);
                        } else {
                            collectShiftedEntries(layers, videoEntities, musics, mosaics, start, end, offset);
                        }
                    }
                } else {
                    // 往后移动, 中间的元素往前偏移
                    double offset = targetEnd - sourceEnd;
                    for (int offset_i = source_i; offset_i <= target_i; offset_i++) {
                        MediaAsset asset = getComposition().getAssets().get(offset_i);
                        NvsClip clip = getTimelineController().getClipForAsset(asset);
                        double end = (double) clip.getOutPoint() / microsecondUnit;
                        double start = (double) clip.getInPoint() / microsecondUnit;
                        if (offset_i != source_i) {
                            double shift = sourceEnd - sourceStart; // 应该往前偏移的数量 > 0
                            collectShiftedEntries(layers, videoEntities, musics, mosaics, start, end, shift);
                        } else {
                            collectShiftedEntries(layers, videoEntities, musics, mosaics, start, end, -offset);
                        }
                    }
                }
                // Matching is by identity. An entity starting exactly on a boundary shared by two
                // clips belongs only to the clip that starts there.
                for (TimeOffsetEntry layer : layers) {
                    for (LayerAssetComposition entity : getComposition().layers) {
                        if (layer.target == entity) {
                            entity.showingTime = layer.time;
                            break;
                        }
                    }
                }
                for (TimeOffsetEntry videoEntity : videoEntities) {
                    for (VideoTextEntity entity : getComposition().videoTextEntities) {
                        if (videoEntity.target == entity) {
                            // Only the start changes; the existing duration is kept.
                            entity.setTimeRange(new TimeRange(videoEntity.time, entity.getTimeRange().getDuration()));
                            break;
                        }
                    }
                }
                for (TimeOffsetEntry music : musics) {
                    for (VideoEffects effect : getComposition().getEffects()) {
                        if (music.target == effect) {
                            effect.range.startTime = music.time;
                            break;
                        }
                    }
                }

                for (TimeOffsetEntry mosaic : mosaics) {
                    for (MosaicLayer mosaicLayer : getComposition().getMosaics()) {
                        if (mosaic.target == mosaicLayer) {
                            mosaicLayer.showingTime = mosaic.time;
                            break;
                        }
                    }
                }

                // 所有的视频按照新的顺序列表重新排序
                getComposition().getAssets().clear();
                for (AssetItem item : items) {
                    getComposition().getAssets().add(item.asset);
                }
            } catch (Exception ex) {
                Logger.error(logTag, ex);
            }
        }

        /**
         * A range includes its start and excludes its end. Each entry stores t - s, so a negative s moves the
         * entity later.
         */
        private void collectShiftedEntries(List<TimeOffsetEntry> layers, List<TimeOffsetEntry> videoEntities, List<TimeOffsetEntry> musics, List<TimeOffsetEntry> mosaics, double start, double end, double s) {
            // Each entity is judged by its start time alone. One that starts inside the clip but
            // runs past its end still moves by the same amount.
            for (LayerAssetComposition entity : getComposition().layers) {
                double t = entity.showingTime;
                if (t >= start && t < end) {
                    layers.add(new TimeOffsetEntry(entity, t - s));
                }
            }
            for (VideoTextEntity videoEntity : getComposition().videoTextEntities) {
                if (videoEntity.getTimeRange().getStartTime() >= start && videoEntity.getTimeRange().getStartTime() < end) {
                    videoEntities.add(new TimeOffsetEntry(videoEntity, videoEntity.getTimeRange().getStartTime() - s));
                }
            }
            for (VideoEffects music : getComposition().getEffects()) {
                double t = music.range.startTime;
                if (t >= start && t < end) {
                    musics.add(new TimeOffsetEntry(music, t - s));
                }
            }
            for (MosaicLayer mosaic : getComposition().getMosaics()) {
                double t = mosaic.showingTime;
                if (t >= start && t < end) {
                    mosaics.add(new TimeOffsetEntry(mosaic, t - s));
                }
            }
        }

        @Override
        public void onItemDrop(RecyclerView.ViewHolder holder, int from, int to) {
            // With a single item nothing can be reordered, so the drop is ignored.
            if (items.size() > 1) {
                shiftTimeline(from, to);
                refreshAfterSeek();
                // The order matters: after shiftTimeline the composition is in the new order, so
                // `to` picks the moved clip both for the highlight and for seekToAsset.
                selectedIndex = to;
                notifyDataSetChanged();
                seekToAsset(to);
                getEventBus().post(new ItemViewRefreshEvent());
            }
        }

        /**
         * selectedBorder is the frame shown around the highlighted thumbnail.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView durationView;
            public ImageView thumbnail;

            public ImageView selectedBorder;

            public MyViewHolder(View view) {
                super(view);
                durationView = view.findViewById(R.id.tv_duration);
                selectedBorder = view.findViewById(R.id.iv_img_bg);
                thumbnail = view.findViewById(R.id.iv_preview);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_order_item, null);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            if (holder != null) {
                AssetItem item = items.get(position);
                // The item's duration is divided by 1000 before formatting.
                holder.durationView.setText(TimeFormatUtils.formatMinutesSeconds(item.duration / 1000));
                getActivity().loadImage(holder.thumbnail, item.url);
                holder.itemView.setTag(item);
                // Loads a frame at the asset's range start. The tag check drops the bitmap if the
                // holder has since been rebound to another item.
                IconCacheManager.getInstance().loadIcon(item.url, item.asset.range.getStartTimeL(), new IconCacheManager.IconCallback() {
                    @Override
                    public void onIconLoaded(Bitmap bitmap) {
                        if (holder.itemView.getTag() == item) {
                            holder.thumbnail.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            // Uses the holder's current position rather than the bound position, because drag
            // swaps change positions without rebinding.
            holder.selectedBorder.setVisibility(selectedIndex == holder.getAbsoluteAdapterPosition() ? View.VISIBLE : View.INVISIBLE);
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a thumbnail other than the highlighted one moves the highlight there
                    // and seeks to that clip.
                    if (selectedIndex != holder.getAbsoluteAdapterPosition()) {
                        selectedIndex = holder.getAbsoluteAdapterPosition();
                        seekToAsset(selectedIndex);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Pairs an entity with its new start time. shiftTimeline finds the entity again by reference,
     * not by equality.
     */
    public class TimeOffsetEntry {
        public Object target;
        public double time;

        public TimeOffsetEntry(Object target, double time) {
            this.target = target;
            this.time = time;
        }
    }

    public static class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemMoveListener listener;
        /**
         * fromPosition is set when a drag starts and toPosition is updated on every move. A drop
         * is reported only when the two differ at the end of the drag.
         */
        private int fromPosition = -1, toPosition = -1;

        public SimpleItemTouchHelperCallback(ItemMoveListener listener) {
            this.listener = listener;
        }
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Each reported move updates toPosition to the target's position, so the last one is where
         * the item ends up.
         */
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            this.toPosition = target.getAdapterPosition();
            this.listener.onItemMove(source, target);
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // onItemClear changes view scale, which is skipped while RecyclerView is computing a
            // layout.
            if (!recyclerView.isComputingLayout()) {
                this.listener.onItemClear(viewHolder);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            try {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    this.listener.onItemSelect(viewHolder);
                    fromPosition = viewHolder.getAdapterPosition();
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // A long press with no movement leaves toPosition equal to fromPosition,
                    // because getMovementFlags resets it to the holder's own position. Such a
                    // press therefore never reaches onItemDrop.
                    if (toPosition != fromPosition) {
                        this.listener.onItemDrop(viewHolder, fromPosition, toPosition);
                    }
                }
            } catch (Exception ex) {
                Logger.warn("Order", ex.getMessage());
            }
        }

        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Runs before a drag begins and resets toPosition to the pressed holder, discarding
            // the value left by the previous drag.
            this.toPosition = viewHolder.getAdapterPosition();
            int dragFlags;
            int swipeFlags;
            // All four directions are allowed, though the horizontal layout makes left and right
            // the useful ones.
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;// 拖动
            swipeFlags = 0;// 侧滑
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }
}
