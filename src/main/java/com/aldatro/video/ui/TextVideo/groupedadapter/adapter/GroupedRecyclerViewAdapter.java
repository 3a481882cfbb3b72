/*
 * Maps each flat RecyclerView position to a group and to a part of that group: header, child or
 * footer. Every lookup walks the groups from the first and adds up countGroupItem, so it costs
 * time in proportion to the group count and always uses the subclass's current answers. After
 * those answers change, notifyDataChanged must run for the list to match. getItemViewType picks a
 * position's part, and onBindViewHolder uses it to call the matching bind method.
 */
package com.aldatro.video.ui.TextVideo.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.TextVideo.groupedadapter.holder.BaseViewHolder;

/**
 * RecyclerView adapter for grouped lists: each group is an optional header, its children and an
 * optional footer, laid out one after the other. Subclasses describe the groups and bind each
 * part; a tap on a child is reported with its group and child index.
 */
public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * All children share TYPE_CHILD, so the layout getters only ever receive one of these three
     * values, and each part has a single layout.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;

    protected Context mContext;
    private OnChildClickListener onChildClickListener;

    public interface OnChildClickListener {
        void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition);
    }

    public GroupedRecyclerViewAdapter(Context context) {
        this.mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public void setOnItemClickListener(OnChildClickListener listener) {
        this.onChildClickListener = listener;
    }

    /** Redraws the whole list after the groups changed. */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Number of list rows a group takes; a group with a header, 3 children and no footer takes 4.
     */
    private int countGroupItem(int groupPosition) {
        return (hasHeader(groupPosition) ? 1 : 0) + getChildCount(groupPosition) + (hasFooter(groupPosition) ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += countGroupItem(i);
        }
        return count;
    }

    /** Group index of a list position, or -1. */
    public int getGroupPositionForPosition(int position) {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += countGroupItem(i);
            // With groups of 4 and 2 rows, position 5 passes the first group (count 4) and stops
            // in the second (count 6), giving group 1; a position at or past the total gives -1.
            if (position < count) {
                return i;
            }
        }
        return -1;
    }

    /** Child index inside its group of a list position, or -1 for headers and footers. */
    public int getChildPositionForPosition(int groupPosition, int position) {
        int start = 0;
        for (int i = 0; i < groupPosition; i++) {
            start += countGroupItem(i);
        }
        // With a header in each 4-row group, position 6 in group 1 has start 4, so child = 6 - 4 -
        // 1 = 1; position 4 is that header and gives -1.
        int child = position - start - (hasHeader(groupPosition) ? 1 : 0);
        return child >= 0 && child < getChildCount(groupPosition) ? child : -1;
    }

    @Override
    public int getItemViewType(int position) {
        int group = getGroupPositionForPosition(position);
        int start = 0;
        for (int i = 0; i < group; i++) {
            start += countGroupItem(i);
        }
        // offset is the row inside the group: 0 is the header when there is one, and the group's
        // last row is the footer when there is one.
        int offset = position - start;
        if (hasHeader(group) && offset == 0) {
            return TYPE_HEADER;
        }
        if (hasFooter(group) && offset == countGroupItem(group) - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_CHILD;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        if (viewType == TYPE_HEADER) {
            layout = getHeaderLayout(viewType);
        } else if (viewType == TYPE_FOOTER) {
            layout = getFooterLayout(viewType);
        } else {
            layout = getChildLayout(viewType);
        }
        // The parent is passed so the layout's params are resolved against it, but attachToRoot is
        // false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        int group = getGroupPositionForPosition(position);
        if (type == TYPE_HEADER) {
            onBindHeaderViewHolder(holder, group);
        } else if (type == TYPE_FOOTER) {
            onBindFooterViewHolder(holder, group);
        } else {
            // This child index is used only for the bind call below; a click works its indices out
            // again because rows can move after binding.
            int child = getChildPositionForPosition(group, position);
            holder.itemView.setOnClickListener(v -> {
                if (onChildClickListener != null) {
                    // NO_POSITION means the row is being removed or the data is changing, so the
                    // click is dropped instead of reporting stale indices.
                    int current = holder.getAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    int g = getGroupPositionForPosition(current);
                    onChildClickListener.onChildClick(this, holder, g, getChildPositionForPosition(g, current));
                }
            });
            onBindChildViewHolder(holder, group, child);
        }
    }
}
