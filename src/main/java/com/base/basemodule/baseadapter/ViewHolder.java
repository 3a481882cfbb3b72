/*
 * Wraps one row view and caches the views found in it by id, so binding code can fetch them on
 * every bind without searching the view tree again. The setters fetch a view through getView,
 * change it and return this, so calls can be chained. RecyclerAdapter sets itemPosition on every
 * bind, and every position getter reads that value.
 */
package com.base.basemodule.baseadapter;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a RecyclerAdapter: looks up the row's views by id once and keeps them, and knows the
 * position of the item it shows.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Views already found, keyed by id.
     */
    private final SparseArray<View> views = new SparseArray<>();
    /**
     * Set by RecyclerAdapter when it binds the row, so it holds the position at the last bind.
     */
    int itemPosition;

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        // A missing id stores null, which reads as absent, so that id is searched again on each
        // call.
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: a view of another type fails with ClassCastException where the result is
        // assigned.
        return (V) view;
    }


    /**
     * This and the next three getters all return the row's root view.
     */
    public View getView() {
        return itemView;
    }

    public View getItemView() {
        return itemView;
    }

    public View getConvertView() {
        return itemView;
    }

    public View getRootView() {
        return itemView;
    }

    /** Position in the adapter's data of the item this row shows. */
    public int getItemPosition() {
        return itemPosition;
    }

    /**
     * Aliases of getItemPosition.
     */
    public int getHolderPosition() {
        return itemPosition;
    }

    public int getItemIndex() {
        return itemPosition;
    }

    public int getDataPosition() {
        return itemPosition;
    }

    public int getIndex() {
        return itemPosition;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        // The id must name a TextView or a subclass of it, such as a Button.
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        TextView view = getView(viewId);
        view.setTextColor(color);
        return this;
    }

    public ViewHolder setTextSize(int viewId, float sp) {
        TextView view = getView(viewId);
        // Size in scaled pixels.
        view.setTextSize(sp);
        return this;
    }

    /** Shows the view, or hides it without keeping its space. */
    public ViewHolder setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** An image view shows the drawable; any other view (a text button) takes it as its background. */
    public ViewHolder setImageResource(int viewId, int resId) {
        View view = getView(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        } else {
            // Text buttons show the drawable as their background.
            view.setBackgroundResource(resId);
        }
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = getView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    public ViewHolder setBackgroundColor(int viewId, int color) {
        getView(viewId).setBackgroundColor(color);
        return this;
    }

    public ViewHolder setBackgroundRes(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
        return this;
    }

    public ViewHolder setSelected(int viewId, boolean selected) {
        getView(viewId).setSelected(selected);
        return this;
    }

    public ViewHolder setChecked(int viewId, boolean checked) {
        // setChecked calls any listener already on the view when the state changes, including one
        // set while this reused row showed another item.
        CompoundButton view = getView(viewId);
        view.setChecked(checked);
        return this;
    }

    public ViewHolder setOnCheckedChangeListener(int viewId, CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton view = getView(viewId);
        view.setOnCheckedChangeListener(listener);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    public ViewHolder setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
        getView(viewId).setOnLongClickListener(listener);
        return this;
    }
}
