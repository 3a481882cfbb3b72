/*
 * Lists collage layouts as square thumbnails drawn by PuzzleImgLayoutView. The selected layout is
 * outlined in white and the others in dark grey. Clicking a cell always selects it and reports the
 * layout to the listener, even when that cell is already selected. setSelectedPosition moves the
 * highlight from outside without notifying the listener.
 */
package com.aldatro.video.ui.edit.puzzleimg.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.edit.puzzleimg.widget.PuzzleImgLayoutView;
import com.aldatro.video.utils.ScreenUtils;

import display.DensityUtils;

public class PuzzleLayoutAdapter<T extends PuzzleLayoutAdapter.LayoutSelectListener> extends RecyclerAdapter<PuzzleImgModel> {

    private int itemSize = 0;
    private int selectedPosition = 0;
    private T listener;

    public PuzzleLayoutAdapter(JFTBaseActivity activity, T listener) {
        super(activity, R.layout.puzzle_layout_select_layout);
        this.listener = listener;
        // Fits four cells with five 10 dp gaps. For example, 1080 px at 3x density gives (1080 −
        // 150) / 4 = 232.5, and the cast truncates it to 232 px.
        this.itemSize = (int) ((ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 10.0F) * 5.0F) / 4.0F);
    }

    private void onItemClick(ViewHolder viewHolder, PuzzleImgModel item, View view) {
        selectedPosition = viewHolder.getItemPosition();
        if (listener != null) listener.onLayoutSelected(item);
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    protected void convert(ViewHolder viewHolder, PuzzleImgModel item) {
        PuzzleImgLayoutView layoutView = (PuzzleImgLayoutView) viewHolder.getView(R.id.iv_layout);
        View parent = viewHolder.getItemView();
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        lp.height = lp.width = itemSize ;
        parent.setLayoutParams(lp);

        layoutView.setModel(item);
        // The outline colour is set on every bind, so a recycled cell does not keep a stale
        // highlight.
        layoutView.setLineColor(selectedPosition == viewHolder.getItemPosition() ?  "#ffffff" : "#343434");
        viewHolder.getItemView().setOnClickListener(view -> onItemClick(viewHolder, item, view));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedPosition(int position) {
        // The position is stored unchecked; a value outside the list leaves no cell highlighted.
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public interface LayoutSelectListener {
        void onLayoutSelected(PuzzleImgModel data);
    }
}
