/*
 * Lets the user reorder a list of picked media by long-press drag in a RecyclerView and reports
 * each finished drag as a start and an end position. When a drag starts, onSelectedChanged records
 * the start and shows the row's v_frame overlay. Each onMove step shifts the shared list in place
 * and tells the adapter. clearView then hides the overlay and hands both positions to the
 * listener. The fromPosition and toPosition fields carry state across these callbacks, so they
 * always describe the most recent drag.
 */
package com.aldatro.video.ui.picselect.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import log.Logger;

public class MyCustomPictureItemTouchHelper extends ItemTouchHelper.Callback {
    private static final String TAG = "MyCustomPictureItemTouchHelper";
    private RecyclerView.Adapter adapter;
    /**
     * onMove reorders this list in place, so it must hold the adapter's rows in display order for
     * the swaps to match notifyItemMoved.
     */
    private List<LocalMedia> items;
    /**
     * Start of the current drag. onSelectedChanged sets it, and onMove leaves it unchanged.
     */
    private int fromPosition;
    /**
     * End of the current drag. It is reset to the start when a drag begins and updated on each
     * onMove step.
     */
    private int toPosition;
    public interface OnPositionChangedListener {
        void onPositionChanged(int fromPosition, int toPosition);
    }
    public OnPositionChangedListener listener;

    public MyCustomPictureItemTouchHelper(RecyclerView.Adapter adapter, List<LocalMedia> items, OnPositionChangedListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setItems(List<LocalMedia> items) {
        this.items = items;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        try {
            super.clearView(recyclerView, viewHolder);
            View vFrame = viewHolder.itemView.findViewById(R.id.v_frame);
            if (vFrame != null) {
                vFrame.setVisibility(View.GONE);
            }
            if (listener != null) {
                // This fires on every release, also when onMove never ran. The start comes from
                // onSelectedChanged and the end from the last onMove, or equals the start if none ran.
                listener.onPositionChanged(fromPosition,toPosition);
            }
        } catch (Exception ex) {
            Logger.logError("ToucheView", ex.getMessage());
        }
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        // Grids allow drags in all four directions; any other layout manager allows only left and
        // right.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        } else {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        // Zero swipe flags turn off swiping for every row, so only dragging can move items.
        int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags); //拖拽标志
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        try {
            // These locals shadow the fields, so the recorded start stays at the drag's original
            // position while each step moves one row.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Adjacent swaps move one item and shift the ones between by one place. For example, a
            // move from 1 to 3 swaps (1,2) then (2,3), so old item 1 lands at 3 and old items 2
            // and 3 move to 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            this.toPosition = toPosition;
            adapter.notifyItemMoved(fromPosition, toPosition);
        } catch (Exception ex) {
            Logger.logException(TAG, ex);
        }
        // Returns true even when a swap threw, so ItemTouchHelper still treats the move as done.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            View vFrame = viewHolder.itemView.findViewById(R.id.v_frame);
            if (vFrame != null) {
                // The start is captured only when the row has a v_frame; otherwise the previous
                // drag's positions remain.
                fromPosition = viewHolder.getAdapterPosition();
                toPosition = fromPosition;
                vFrame.setVisibility(View.VISIBLE);
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }
}
