/*
 * Feeds a RecyclerView with text-video template cards. Each card is half the screen width minus 24
 * dp wide, and tall enough for its thumbnail at the item's aspect ratio plus room below. setItems
 * copies items into the adapter's own list. setSelectedItem shows the highlight background on the
 * card whose id matches and rebinds all cards. Taps pass a debounce check before reaching the
 * click listener.
 */
package com.aldatro.video.ui.TextVideo;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.TextVideo;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import com.bumptech.glide.request.RequestOptions;

import util.ClickDebounceUtil;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import display.DensityUtils;

import log.Logger;

public class TextVideoTemplateAdapter extends RecyclerView.Adapter<TextVideoTemplateAdapter.MyItemViewHolder> {
    private final JFTBaseActivity activity;
    private OnItemClickListener itemClickListener;

    /**
     * The adapter owns this list; setItems replaces its contents instead of keeping the caller's
     * list.
     */
    private final ArrayList<TextVideo.Item> items = new ArrayList<>();
    /**
     * Screen width minus 24 dp, computed once; each card takes half of it.
     */
    private final int itemWidth;
    private static final String TAG = TextVideoTemplateAdapter.class.getSimpleName();
    /**
     * Compared by id during binding; while it is null, binding leaves each highlight's visibility
     * as it already was.
     */
    private TextVideo.Item selectedItem;

    public interface OnItemClickListener {
        void onItemClick(TextVideo.Item item);
    }

    public void setSelectedItem(TextVideo.Item selectedItem) {
        this.selectedItem = selectedItem;
        this.notifyDataSetChanged();
    }

    public TextVideoTemplateAdapter(JFTBaseActivity activity, OnItemClickListener itemClickListener) {
        super();
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        // On a 1080 px screen where 24 dp is 72 px, this gives 1008, so each card is 504 px wide.
        this.itemWidth = ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 24);
    }

    private void handleItemClick(final TextVideo.Item item, View view) {
        // Taps that ClickDebounceUtil reports as too fast are dropped.
        if (ClickDebounceUtil.isFastClick()) {
            return;
        }
        // Only views whose id is not 0 forward the tap to the listener.
        if (view.getId() != 0) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        try {
            TextVideo.Item item = items.get(position);
            ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
            layoutParams.width = itemWidth / 2;
            // An item with no positive ratio is given 9:16 in place, so later binds of the same
            // item reuse that value.
            if (item.ratio <= 0) {
                item.ratio = 9f / 16f;
            }
            float bgDimen = DensityUtils.dpToPx(activity, 20);
            float imgDimen = DensityUtils.dpToPx(activity, 40);
            // Thumbnail height is the card width minus 20 dp, divided by the ratio and truncated,
            // plus 40 dp. With a width of 504, 20 dp at 60 and 40 dp at 120, a 9:16 item gets
            // (504-60)/0.5625 = 789, plus 120, for 909.
            layoutParams.height = (int) ((float) ((int) ((layoutParams.width - bgDimen) / item.ratio)) + imgDimen);
            holder.container.setLayoutParams(layoutParams);
            holder.titleView.setText(item.title);
            // A null style hides the auto-resource badge.
            holder.autoResourceView.setVisibility(item.style != null && item.style.equals(TextVideo.autoResource) ? View.VISIBLE : View.INVISIBLE);
            // A recycled holder keeps its last highlight state when there is no selection.
            if (selectedItem != null) {
                holder.thumbnailBackground.setVisibility(selectedItem.id.equals(item.id) ? View.VISIBLE : View.INVISIBLE);
            }
            // Glide loads the thumbnail at the card's size, caches it on disk and rounds its
            // corners.
            Glide.with(activity).load(item.thumbnail).diskCacheStrategy(DiskCacheStrategy.ALL).override(layoutParams.width, layoutParams.height)
                    .apply(new RequestOptions().transform(new RoundedCornersTransformation(5)))
                    .into(holder.thumbnail);

            // Each bind sets a new listener that captures the item, so a recycled holder reports
            // its current item.
            holder.itemView.setOnClickListener(v -> handleItemClick(item, v));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @NonNull
    @Override
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_text_video_template_layout, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<TextVideo.Item> items) {
        // Clears the list, then copies the new items, and redraws every card; a null list makes
        // addAll throw.
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the same view type, so all holders come from one layout.
        return 1;
    }

    public static class MyItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public ImageView thumbnail;
        public ImageView thumbnailBackground;
        public TextView titleView;
        public TextView autoResourceView;

        /**
         * Finds the five card views once, when the holder is created, so binding does not search
         * for them again.
         */
        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_container);
            thumbnail = itemView.findViewById(R.id.iv_img);
            thumbnailBackground = itemView.findViewById(R.id.iv_img_bg);
            titleView = itemView.findViewById(R.id.tv_name);
            autoResourceView = itemView.findViewById(R.id.btn_autoResource);
        }
    }
}
