/*
 * ItemTouchHelper callback that turns drag and swipe gestures into adapter positions and hands
 * them to an ItemTouchListener, which GridAdapter implements. setListener has to be called before
 * any gesture starts, because onMove and onSwiped call the listener without a null check.
 */
package com.aldatro.video.ui.musicalbum;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ItemTouchCallBack extends ItemTouchHelper.Callback {


    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }

    private ItemTouchListener listener;

    public void setListener(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Dragging in all four directions, swiping disabled
        if (manager instanceof GridLayoutManager || manager instanceof StaggeredGridLayoutManager) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);

    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();//得到拖动的 position
        int toPosition = target.getAdapterPosition();//得到目标 position
        return listener.onMove(fromPosition, toPosition);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        listener.onItemSwiped(position);
    }

    public interface ItemTouchListener {
        boolean onMove(int fromPosition, int toPosition);

        void onItemSwiped(int position);
    }
}
