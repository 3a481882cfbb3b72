/*
 * Shows local images in a grid of square cells and lets the user pick them. Repeats are counted,
 * so one image can be chosen several times within a shared total. Counts live in a map keyed by
 * real path. A successful add, a removal, clearSelected or removeSelectedPath changes the map,
 * reports the expanded path list to the listener and redraws every cell. Each cell shows its count
 * badge, and it is marked selected when its path equals currentPath.
 */
package com.aldatro.video.ui.edit.puzzleimg.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.utils.ScreenUtils;

import app.editor3.PuzzleImgRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageSelectAdapter<T extends ImageSelectAdapter.SelectionListener> extends RecyclerAdapter<LocalMedia> {

    private JFTBaseActivity activity;
    /**
     * The cell side is a quarter of the screen width; for example, 1080 px gives 270 px.
     */
    private int itemSize = 0;
    /**
     * Maps each path to the number of times it was chosen. Counts that drop to zero or below are
     * removed, so the map holds only selected paths, which hasSelected relies on.
     */
    private Map<String, Integer> selectedCounts = new ConcurrentHashMap<>();
    private T listener;
    /**
     * Real path of the image being edited; null means none is marked.
     */
    private String currentPath;

    public ImageSelectAdapter(JFTBaseActivity activity, T listener) {
        super(activity, R.layout.puzzle_img_select_layout);
        this.activity = activity;
        this.listener = listener;
        itemSize = ScreenUtils.getScreenWidth(activity) / 4;
    }

    private void onItemAdded(LocalMedia item, View view){
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        if (selectedCount == null) selectedCount = 0;

        // The limit counts total picks, not distinct images. For example, if A is picked 2 times
        // and B once with a limit of 3, a further tap on A is refused.
        if (getSelectedPaths().size() >= PuzzleImgRepository.PUZZLE_COUNT) {
            // The toast names the limit.
            activity.showToast("最多能选择" + PuzzleImgRepository.PUZZLE_COUNT + "张");
            return;
        }

        selectedCount++;
        selectedCounts.put(item.getRealPath(), selectedCount);
        if (listener != null)listener.onSelectionChanged(getSelectedPaths());
        notifyDataSetChanged();
    }

    private void onItemRemoved(LocalMedia item, View view){
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        if (selectedCount == null) selectedCount = 0;
        // A path with no count drops to -1 here and is removed just below. A delete tap on an
        // unselected cell therefore leaves the map as it was, but still reports to the listener
        // and redraws.
        selectedCount--;
        selectedCounts.put(item.getRealPath(), selectedCount);

        if (selectedCount <= 0) selectedCounts.remove(item.getRealPath());
        if (listener != null)listener.onSelectionChanged(getSelectedPaths());
        notifyDataSetChanged();
    }

    /**
     * Repeats each path by its count, for example {A:2, B:1} gives A, A, B; the order follows map
     * iteration, not the order of picks.
     */
    private List<String> getSelectedPaths() {
        List<String> paths = new ArrayList<>();
        if (selectedCounts.isEmpty()) return paths;

        for (Map.Entry<String, Integer> item : selectedCounts.entrySet()) {
            Integer value = item.getValue();
            if (value != null && value > 0) {
                for (int i = 0; i < value; i++) paths.add(item.getKey());
            }
        }

        return paths;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearSelected() {
        selectedCounts.clear();
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(getSelectedPaths());
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void convert(ViewHolder viewHolder, LocalMedia item) {
        View parent = viewHolder.getItemView();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        // Width and height are both forced to itemSize, so every cell is square whatever the
        // layout file says.
        lp.height = lp.width = itemSize;
        parent.setLayoutParams(lp);
        activity.loadImage((ImageView) viewHolder.getView(R.id.iv_img), item.getRealPath());
        Integer selectedCount = selectedCounts.get(item.getRealPath());
        viewHolder.setVisible(R.id.fl_select, selectedCount != null && selectedCount > 0);
        viewHolder.setText(R.id.tv_count, String.valueOf(selectedCount));
        // Tapping the cell adds one pick and the delete icon removes one, so one cell both raises
        // and lowers its own count.
        parent.setOnClickListener(view -> onItemAdded(item, view));
        viewHolder.setOnClickListener(R.id.iv_delete,view -> onItemRemoved(item, view));
        // The image of the collage shape being edited is shown selected.
        parent.setSelected(currentPath != null && currentPath.equals(item.getRealPath()));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeSelectedPath(String compressPath) {
        Integer selectedCount = selectedCounts.get(compressPath);
        // Unlike onItemRemoved, an unknown path returns here without reporting or redrawing.
        if (selectedCount == null) return;
        --selectedCount;
        if (selectedCount <= 0) {
            selectedCounts.remove(compressPath);
        } else {
            selectedCounts.put(compressPath, selectedCount);
        }

        if (listener != null) {
            listener.onSelectionChanged(getSelectedPaths());
        }
        notifyDataSetChanged();
    }

    public boolean hasSelected() {
        // This is true only while some path has a positive count, since zero counts are removed
        // from the map.
        return !selectedCounts.isEmpty();
    }

    /** Marks the image with this path as the one being edited. */
    @SuppressLint("NotifyDataSetChanged")
    public void setCurrentPath(String path) {
        currentPath = path;
        notifyDataSetChanged();
    }

    public interface SelectionListener {
        void onSelectionChanged(List<String> compressPaths);
    }
}
