/*
 * Handles a tap on a row's toggle icon in SelectEditorFuncActivity. Outside edit mode it asks the
 * activity to hide the tool. In edit mode it restores a hidden tool to the visible set and removes
 * it from the list of hidden tools.
 */
package com.aldatro.video.ui.other;

import android.view.View;

import com.aldatro.video.model.VevEditorBean;

class EditorFuncClickListener implements View.OnClickListener {
    final EditorFuncAdapter adapter;
    final VevEditorBean bean;

    EditorFuncClickListener(EditorFuncAdapter editorFuncAdapter, VevEditorBean vevEditorBean) {
        this.adapter = editorFuncAdapter;
        this.bean = vevEditorBean;
    }

    public void onClick(View v) {

        this.adapter.activity.onViewClick(v);
        if (!this.adapter.activity.isEditMode()) {
            adapter.activity.onHideRequested(this.bean);
            return;
        }
        this.bean.setShow(true);
        // The restored tool goes after the selected count; with 3 selected beans in allFuncs it
        // gets position 4.
        this.bean.setPosition(this.adapter.activity.getSelectedCount() + 1);
        this.adapter.activity.getVisibleFuncs().remove(this.bean);
        this.adapter.setData(this.adapter.activity.getVisibleFuncs());
        // When no hidden tools remain, the back handling leaves edit mode and rebuilds the visible
        // list.
        if (this.adapter.activity.getVisibleFuncs().size() == 0) {
            this.adapter.activity.onBackPressed();
        }
    }
}
