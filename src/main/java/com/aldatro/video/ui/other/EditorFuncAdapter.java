/*
 * Binds each VevEditorBean row of the editor-tool list: its icon, its title and a toggle icon
 * picked from the bean's selected flag. A tap on the toggle is handled by EditorFuncClickListener,
 * which reaches the owning SelectEditorFuncActivity through the activity field.
 */
package com.aldatro.video.ui.other;

import android.content.Context;

import androidx.annotation.LayoutRes;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.VevEditorBean;

class EditorFuncAdapter extends RecyclerAdapter<VevEditorBean> {
    final SelectEditorFuncActivity activity;

    EditorFuncAdapter(SelectEditorFuncActivity selectEditorFuncActivity, Context context, @LayoutRes int... iArr) {
        super(context, iArr);
        this.activity = selectEditorFuncActivity;
    }

    protected void onBindItem(ViewHolder viewHolder, VevEditorBean vevEditorBean) {
        viewHolder.setImageResource(R.id.iv_icon, vevEditorBean.getResId());
        viewHolder.setText(R.id.tv_title, vevEditorBean.getName());
        // Both branches set iv_hidden, so a recycled row never keeps the icon of the bean it
        // showed before.
        if(!vevEditorBean.isSelected()) {
            viewHolder.setImageResource(R.id.iv_hidden, R.drawable.icon_collection);
        }else{
            viewHolder.setImageResource(R.id.iv_hidden, R.drawable.icon_collectioned);
        }
        // A new listener is made on every bind so that it captures the bean this row now shows.
        viewHolder.getView(R.id.iv_hidden).setOnClickListener(new EditorFuncClickListener(this, vevEditorBean));
    }
}
