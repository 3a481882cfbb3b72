/*
 * Toggles a tool cell's selection on tap, renumbers the cells, redraws the grid and caches the
 * full cell list through VevEditBean.
 */
package com.aldatro.video.ui.other;

import android.view.View;

import com.aldatro.video.model.ToolCell;
import com.aldatro.video.model.VevEditBean;

class FuncClickListener implements View.OnClickListener {
    final FuncAdapter adapter;
    final ToolCell cell;

    FuncClickListener(FuncAdapter funcAdapter, ToolCell cell) {
        this.adapter = funcAdapter;
        this.cell = cell;
    }

    public void onClick(View v) {
        this.adapter.activity.onViewClick(v);
        this.cell.isSelected = !this.cell.isSelected;
        FuncAdapter.updateSelection(this.adapter, this.cell);
        // The whole grid is refreshed because renumbering can change the number shown on any other
        // selected cell.
        this.adapter.notifyDataSetChanged();
        VevEditBean.getInstance().cacheAllToolCell(SelectFuncActivity.getAdapter(this.adapter.activity).getData());
    }
}
