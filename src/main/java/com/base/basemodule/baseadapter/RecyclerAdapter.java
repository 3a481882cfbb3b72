package com.base.basemodule.baseadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items: each row is inflated from the item layout of its view type
 * (the first layout unless getItemViewType says otherwise) and filled by convert.
 */
public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    protected ArrayList<T> data = new ArrayList<>();
    private final int[] itemLayoutIds;

    public RecyclerAdapter(Context context, int... itemLayoutIds) {
        this.context = context;
        this.itemLayoutIds = itemLayoutIds;
    }

    public RecyclerAdapter(Context context, List<T> data, int... itemLayoutIds) {
        this(context, itemLayoutIds);
        setData(data);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId = itemLayoutIds[viewType >= 0 && viewType < itemLayoutIds.length ? viewType : 0];
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.itemPosition = position;
        convert(viewHolder, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Fills a row with its item; subclasses override this or bindItem. */
    protected void convert(ViewHolder holder, T item) {
        bindItem(holder, item);
    }

    protected void bindItem(ViewHolder holder, T item) {
        bindData(holder, item);
    }

    protected void bindData(ViewHolder holder, T item) {
        onBindItem(holder, item);
    }

    protected void onBindItem(ViewHolder holder, T item) {
    }

    public ArrayList<T> getData() {
        return data;
    }

    public List<T> getItems() {
        return data;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public int getSize() {
        return data.size();
    }

    /** Shows the list; an ArrayList is kept as it is, so later changes to it show on refresh. */
    public void setData(List<T> list) {
        if (list == null) {
            data = new ArrayList<>();
        } else if (list instanceof ArrayList) {
            data = (ArrayList<T>) list;
        } else {
            data = new ArrayList<>(list);
        }
        notifyDataSetChanged();
    }



    public void addData(List<T> list) {
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<T> list) {
        addData(list);
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
}
