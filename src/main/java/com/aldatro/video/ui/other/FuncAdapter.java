/*
 * Binds ToolCell items in the selectable tool grid and keeps the numbers of the selected cells in
 * order. Each bound cell gets a click listener, which toggles the cell and renumbers through
 * updateSelection, and a touch listener that dims the cell while it is pressed. The renumbering
 * reads the data of the adapter held by SelectFuncActivity.
 */
package com.aldatro.video.ui.other;

import android.content.Context;

import androidx.annotation.LayoutRes;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ToolCell;

import java.util.Iterator;

class FuncAdapter extends RecyclerAdapter<ToolCell> {
    final SelectFuncActivity activity;

    FuncAdapter(SelectFuncActivity selectFuncActivity, Context context, @LayoutRes int... iArr) {
        super(context, iArr);
        this.activity = selectFuncActivity;
    }

    /**
     * Walks every cell in the adapter's data. On deselect, it moves each cell numbered above the
     * toggled one down by one. A selected cell is numbered after the highest number seen, and a
     * deselected cell gets 0. For example, with cells numbered 1, 2 and 3, deselecting 2 makes 3
     * into 2. Selecting a new cell then gives it 3, because the highest number is taken from the
     * cells it walks.
     */
    private void updatePositions(ToolCell toolCell) {
        Iterator it = SelectFuncActivity.getAdapter(this.activity).getData().iterator();
        int maxPosition = 0;
        while (it.hasNext()) {
            ToolCell cell = (ToolCell) it.next();
            int position = cell.position;
            if (position > maxPosition) {
                maxPosition = position;
            }
            if (!toolCell.isSelected && position > toolCell.position) {
                cell.position = position - 1;
            }
        }
        if (toolCell.isSelected) {
            toolCell.position = maxPosition + 1;
        } else {
            toolCell.position = 0;
        }
    }

    protected void onBindItem(ViewHolder viewHolder, ToolCell toolCell) {
        viewHolder.setImageResource(R.id.iv_icon, toolCell.resId);
        viewHolder.setText(R.id.tv_title, toolCell.name);
        // A selected cell that still has number 0 takes its list index plus one, so index 4 shows
        // 5.
        if (toolCell.isSelected && toolCell.position == 0) {
            toolCell.position = viewHolder.getItemPosition() + 1;//未编号的选中项按列表位置编号
        }
        viewHolder.setVisible(R.id.tv_selected, toolCell.isSelected);
        // The text is set even when the label is hidden, so it is always current once shown.
        viewHolder.setText(R.id.tv_selected, "" + toolCell.position);
        viewHolder.getItemView().setOnClickListener(new FuncClickListener(this, toolCell));
        viewHolder.getItemView().setOnTouchListener(new FuncTouchListener(this));
    }

    /**
     * Static bridge that FuncClickListener uses to reach the private renumbering method.
     */
    static void updateSelection(FuncAdapter adapter, ToolCell cell) {
        adapter.updatePositions(cell);
    }
}
