/*
 * Shows a list of local media thumbnails, each with an indicator for whether the item is selected,
 * and reports taps and long presses to an ItemActionListener. The adapter keeps its own list,
 * which the constructor and setItems refill. On each bind, the row's media item is stored as the
 * item view's tag. Both click handlers read the item back from that tag, so a handler reports the
 * item last bound to that view.
 */
package com.aldatro.video.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.CacheSelectedLocalMedia;

import app.network2.ImageLoader;

import com.aldatro.video.base.JFTBaseApplication;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

public class MagicPicItemAdapter extends RecyclerView.Adapter<MagicPicItemAdapter.MyItemViewHolder> {
    private static final String TAG = MagicPicItemAdapter.class.getSimpleName();

    public static class MyItemViewHolder extends RecyclerView.ViewHolder {
        public View selectIndicator;
        public ImageView thumbnail;

        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);

            selectIndicator = itemView.findViewById(R.id.v_select);
            thumbnail = itemView.findViewById(R.id.iv_default);
        }
    }

    public interface ItemActionListener {
        void onItemPressed(CacheSelectedLocalMedia.ItemMedia item);

        void onItemLongPressed(CacheSelectedLocalMedia.ItemMedia item);
    }

    private ItemActionListener listener;
    private Context context;
    /**
     * The adapter holds its own copy of the items, so changes to a caller's list do not reach it
     * until setItems is called.
     */
    private ArrayList<CacheSelectedLocalMedia.ItemMedia> items = new ArrayList<>();

    public MagicPicItemAdapter(Context context, List<CacheSelectedLocalMedia.ItemMedia> items, ItemActionListener itemActionListener) {
        this.context = context;
        this.listener = itemActionListener;
        this.items.clear();
        // The list passed in must not be null, or addAll throws.
        this.items.addAll(items);
    }

    /**
     * Returning true marks the long press as consumed, even when the listener throws and the error
     * is logged.
     */
    private boolean handleItemLongPress(View item) {
        try {
            if (this.listener != null) {
                this.listener.onItemLongPressed((CacheSelectedLocalMedia.ItemMedia) item.getTag());
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        // Marks each holder as not recyclable, so RecyclerView keeps these rows out of its reuse
        // pool.
        holder.setIsRecyclable(false);
        try {

            CacheSelectedLocalMedia.ItemMedia media = MagicPicItemAdapter.this.items.get(position);
            // The thumbnail is loaded from the item's file path using the application context
            // rather than the adapter's context.
            ImageLoader.load(
                    JFTBaseApplication.instance,
                    holder.thumbnail,
                    media.filePath,
                    R.drawable.img_default,
                    R.drawable.img_default);

            // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift when
            // the selection changes.
            holder.selectIndicator.setVisibility(
                    media.selected ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setTag(media);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (MagicPicItemAdapter.this.listener != null) {
                            MagicPicItemAdapter.this.listener.onItemPressed((CacheSelectedLocalMedia.ItemMedia) view.getTag());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            });
            // Here this is the adapter itself, since the reference sits outside the anonymous
            // click listener.
            holder.itemView.setOnLongClickListener(this::handleItemLongPress);
        } catch (Exception e) {
            // Any bind error is logged and can leave the row partly bound.
            Logger.error(TAG, e);
        }

    }

    @NonNull
    @Override
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyItemViewHolder(LayoutInflater.from(this.context).inflate(R.layout.magic_default_media_item, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<CacheSelectedLocalMedia.ItemMedia> items) {
        // Copies in the new items and redraws every row; the old contents are dropped.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }


}
