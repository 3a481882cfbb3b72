/*
 * Renders grid cells for local media and keeps a selection count per file path, so the same file
 * can be picked several times. Each cell tap adds one and the cell's delete button removes one.
 * After every change the adapter builds a flat list of paths, with a path repeated once per
 * selection, passes it to the listener and redraws every cell. The static maxSelectNum caps the
 * total of all counts, not the number of distinct files, and is shared by every instance.
 */
package com.aldatro.video.ui.picselect.tools.fragment.create;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DateUtils;
import com.aldatro.video.base.JFTBaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolsImageSelectAdapter<T extends ToolsImageSelectAdapter.ImageSelectListener> extends RecyclerAdapter<LocalMedia> {

    private T listener;
    private int selectedPosition = 0;
    private JFTBaseActivity activity;
    /**
     * Maps real path to selection count. Entries reaching zero are removed, so a key's presence
     * means the path is selected. ConcurrentHashMap does not keep insertion order, so the reported
     * list does not follow tap order.
     */
    private Map<String, Integer> selectedCounts = new ConcurrentHashMap<>();
    /**
     * Static, so a value set for one screen applies to every adapter of this type.
     */
    public static int maxSelectNum = 1;

    public ToolsImageSelectAdapter(JFTBaseActivity context, T listener) {
        super(context, new int[]{R.layout.tools_img_select_layout});
        this.activity = context;
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void convert(ViewHolder holder, LocalMedia item) {
        View itemView = holder.getItemView();
        activity.loadImage((ImageView) holder.getView(R.id.iv_img), item.getRealPath());
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        // The badge and its count text come from the same map lookup, so the badge shows only for
        // counts above zero.
        holder.setVisible(R.id.fl_select, selectedCount != null && selectedCount > 0);
        holder.setText(R.id.tv_count, String.valueOf(selectedCount));
        itemView.setOnClickListener(v -> {
            onItemClick(item, v);
        });
        holder.setOnClickListener(R.id.iv_delete, v->{
            onDeleteClick(item, v);
        });

        String mimeType = item.getMimeType();
        // Only video or audio items show a formatted duration. For other items the label is
        // hidden, because a recycled cell may still hold an earlier value.
        boolean videoOrAudio = PictureMimeType.isHasVideo(mimeType) || PictureMimeType.isHasAudio(mimeType);
        if (videoOrAudio) {
            String durationFormat = DateUtils.formatDurationTime(item.getDuration());
            holder.setVisible(R.id.tv_duration, true);
            holder.setText(R.id.tv_duration, durationFormat);
        } else {
            holder.setVisible(R.id.tv_duration, false);
        }
    }

    private void onItemClick(LocalMedia item, View v) {
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        if (selectedCount == null) selectedCount = 0;
        List<String> selectedPaths = getSelectedPaths();
        // The limit counts repeats. Example: with maxSelectNum 1 and one path already selected
        // once, any further tap, even on another item, shows the toast and changes nothing.
        if(selectedPaths.size() >= maxSelectNum){
            activity.showToast("当前最多能选择" + maxSelectNum + "张");
            return;
        }
        selectedCount += 1;
        selectedCounts.put(item.getRealPath(), selectedCount);
        if (listener != null) listener.onSelectionChanged(getSelectedPaths());
        // Redraws every cell because the badge counts of all cells may need updating.
        notifyDataSetChanged();
    }

    private void onDeleteClick(LocalMedia item, View v) {
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        if (selectedCount == null) selectedCount = 0;
        // A delete on an unselected path goes from 0 to -1 and is then removed, so the map never
        // keeps a non-positive count. The listener is still notified.
        selectedCount -= 1;
        selectedCounts.put(item.getRealPath(), selectedCount);
        if (selectedCount <= 0) {
            selectedCounts.remove(item.getRealPath());
        }
        if (listener != null) listener.onSelectionChanged(getSelectedPaths());
        notifyDataSetChanged();
    }

    public interface ImageSelectListener {
        void onSelectionChanged(List<String> selectedPaths);
    }

    // Each path appears once per time it was selected
    private List<String> getSelectedPaths() {
        List<String> result = new ArrayList<>();
        if (selectedCounts.isEmpty()) {
            return result;
        }
        for (Map.Entry<String, Integer> entry : selectedCounts.entrySet()) {
            Integer count = entry.getValue();
            // Skips null or non-positive counts, which onDeleteClick already removes.
            if (count == null || count <= 0) continue;
            String path = entry.getKey();
            for (int i = 0; i < count; i++) {
                result.add(path);
            }
        }
        return result;
    }
}
