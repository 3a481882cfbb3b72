/*
 * Holds a RecyclerView item view for the grouped adapter, adding only a SparseArray of views that
 * starts empty.
 */
package com.aldatro.video.ui.TextVideo.groupedadapter.holder;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views = new SparseArray<>();
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
