/*
 * Shows speed curve presets as square text chips built in code, with no layout file. setData
 * copies the items, and setSelectedPosition moves the red frame by rebinding only the old and new
 * rows. A tap reports the chip's current adapter position to the listener. The adapter never
 * changes the selection on a tap; the caller must call setSelectedPosition.
 */
package com.aldatro.video.ui.edit.helper.Speed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import curve.ItemInfo;

/**
 * Row of speed curve presets: each chip shows the preset's title; the selected one is framed.
 * A tap reports the chip and its position.
 */
public class CurveSpeedViewAdapter extends RecyclerView.Adapter<CurveSpeedViewAdapter.ChipHolder> {
    /**
     * Used to build each chip view directly in onCreateViewHolder.
     */
    private final Context context;
    /**
     * The adapter's own copy; later changes to the caller's list do not reach it.
     */
    private final List<ItemInfo> data = new ArrayList<>();
    /**
     * Starts at 0, so the first chip is framed before any selection is set.
     */
    private int selectedPosition;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public CurveSpeedViewAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<ItemInfo> items) {
        data.clear();
        // A null list leaves the adapter empty.
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Going from 2 to 5 rebinds only rows 2 and 5, so the frame moves without a full refresh.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChipHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        ItemInfo info = data.get(position);
        // The chip text is the item's file path; a null path shows as empty text.
        holder.title.setText(info.getFilePath() == null ? "" : info.getFilePath());
        // Every chip has the same stroke width, transparent when not selected, so selecting a chip
        // does not change its size.
        holder.frame.setStroke(holder.stroke, position == selectedPosition ? Color.parseColor("#FF4A5B") : Color.TRANSPARENT);
        holder.title.setTextColor(position == selectedPosition ? Color.WHITE : Color.parseColor("#99FFFFFF"));
        // The position is read when the tap happens, so it stays right after rows move; a row
        // being removed (NO_POSITION) reports nothing.
        holder.itemView.setOnClickListener(v -> {
            int current = holder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(v, current);
            }
        });
    }

    /**
     * The item view is the TextView itself, with its own GradientDrawable background.
     */
    static class ChipHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final GradientDrawable frame = new GradientDrawable();
        final int stroke;

        ChipHolder(Context context) {
            super(new TextView(context));
            float density = context.getResources().getDisplayMetrics().density;
            // Density converts dp to pixels: at density 3 the stroke is 6 px.
            stroke = (int) (2 * density);
            title = (TextView) itemView;
            title.setGravity(Gravity.CENTER);
            title.setTextSize(12);
            // Chips are 56 dp squares with 5 dp margins on each side; at density 2 that is 112 px
            // plus 10 px on each side.
            int size = (int) (56 * density);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            int margin = (int) (5 * density);
            params.setMargins(margin, margin, margin, margin);
            title.setLayoutParams(params);
            frame.setColor(Color.parseColor("#2A2A2A"));
            frame.setCornerRadius(6 * density);
            // Each holder has its own drawable, so setStroke during binding changes only this
            // chip's frame.
            title.setBackground(frame);
        }
    }
}
