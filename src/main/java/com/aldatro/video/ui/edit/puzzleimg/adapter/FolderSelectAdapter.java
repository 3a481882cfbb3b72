/*
 * Shows local media folders as rows with a cover image, name and image count, and ticks one
 * selected row. Clicking a different row selects it and reports that folder to the listener.
 * Clicking the row that is already selected asks the listener to close instead. In both cases the
 * whole list redraws so the tick follows the selection.
 */
package com.aldatro.video.ui.edit.puzzleimg.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMediaFolder;
import com.aldatro.video.base.JFTBaseActivity;

public class FolderSelectAdapter<T extends FolderSelectAdapter.FolderSelectListener> extends RecyclerAdapter<LocalMediaFolder> {

    /**
     * This is the adapter position of the ticked folder; it starts at 0, so the first folder is
     * ticked before any click.
     */
    private int selectedPosition = 0;
    private JFTBaseActivity activity;
    private T listener;

    public FolderSelectAdapter(JFTBaseActivity activity, T listener) {
        super(activity, R.layout.puzzle_img_folder_select_item_layout);
        this.activity = activity;
        this.listener = listener;
    }

    private void onItemSelected(ViewHolder viewHolder, LocalMediaFolder item, View view) {
        // Example: with row 0 ticked, clicking row 2 stores 2 and calls onFolderSelected; clicking
        // row 2 again calls close and keeps 2.
        if (selectedPosition != viewHolder.getItemPosition()) {
            selectedPosition = viewHolder.getItemPosition();
            if (listener != null)listener.onFolderSelected(item);
        } else {
            if (listener != null)listener.close();
        }
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void convert(ViewHolder viewHolder, LocalMediaFolder item) {
        activity.loadImage((ImageView) viewHolder.getView(R.id.first_image), item.getFirstImagePath());
        viewHolder.setText(R.id.tv_folder_name, item.getName());
        viewHolder.setText(R.id.tv_img_count, String.valueOf(item.getImageNum()));
        viewHolder.setVisible(R.id.iv_tick, viewHolder.getItemPosition() == selectedPosition);
        // The click listener is set on every bind, replacing the one from the holder's previous
        // item, so a recycled row reports the item it now shows.
        viewHolder.getItemView().setOnClickListener(view -> {
            onItemSelected(viewHolder, item, view);
        });
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public interface FolderSelectListener {
        void close();
        void onFolderSelected(LocalMediaFolder data);
    }
}
