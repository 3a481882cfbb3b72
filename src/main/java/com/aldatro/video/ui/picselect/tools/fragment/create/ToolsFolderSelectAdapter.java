/*
 * Binds local media folders into list rows showing a cover image, a name and an image count, and
 * puts a tick on the one row whose position matches selectedPosition. A row click either closes
 * the list, when the row is already ticked, or moves the selection and reports the folder to the
 * listener. Either way the whole list is then redrawn. The owner reads getSelectedPosition to
 * decide which folder's media to load, so that index must stay in step with the data list.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMediaFolder;
import com.aldatro.video.base.JFTBaseActivity;

import util.KeyboardUtils;

public class ToolsFolderSelectAdapter<T extends ToolsFolderSelectAdapter.FolderSelectListener> extends RecyclerAdapter<LocalMediaFolder> {

    private T listener;
    /**
     * Starts at 0, so the first folder is ticked and treated as chosen before any tap.
     */
    private int selectedPosition = 0;
    private JFTBaseActivity activity;

    public ToolsFolderSelectAdapter(JFTBaseActivity context, T listener) {
        super(context,  new int[]{R.layout.tools_folder_select_item_layout});
        this.activity = context;
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void convert(ViewHolder holder, LocalMediaFolder item) {
        activity.loadImage((ImageView) holder.getView(R.id.first_image), item.getFirstImagePath());
        holder.setText(R.id.tv_folder_name, item.getName());
        holder.setText(R.id.tv_img_count, String.valueOf(item.getImageNum()));
        // The tick follows the holder's current position, so after the full refresh in
        // onFolderClick only the newly chosen row shows it.
        holder.setVisible(R.id.iv_tick, holder.getItemPosition() == selectedPosition);

        KeyboardUtils.tintImage(activity, (ImageView) holder.getView(R.id.iv_tick), R.drawable.ic_icon_sure, R.color.color_542890);
        // The listener is set again on each bind, so it captures the item now shown and reads the
        // holder's position when the click happens, not at bind time.
        holder.getItemView().setOnClickListener(v -> {
            onFolderClick(holder, item, v);
        });
    }

    // Clicking the selected folder closes the list, any other folder becomes the selection
    private void onFolderClick(ViewHolder holder, LocalMediaFolder item, View v) {
        if (selectedPosition == holder.getItemPosition()) {
            if (listener != null) listener.close();
        } else {
            // The index is updated before onFolderSelected runs, so a listener that calls
            // getSelectedPosition already sees the new folder.
            selectedPosition = holder.getItemPosition();
            if (listener != null) listener.onFolderSelected(item);
        }
        // A full refresh is needed because two rows change: the old tick disappears and the new
        // one appears.
        notifyDataSetChanged();
    }

    /**
     * Both callbacks run before the list redraws. A null listener makes clicks change only the
     * tick.
     */
    public interface FolderSelectListener {
        void onFolderSelected(LocalMediaFolder item);

        void close();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
