/*
 * Keeps its own list of templates and passes it to the AdItemAdapter base, which also receives the
 * ad rows. Holders are built in code rather than inflated from layouts. setItems replaces the
 * templates and re-adds the stored ads, addItems appends a page, and setAds replaces the ads.
 * Binding takes its template from the base's getData() at the given position, so the base decides
 * which rows reach it.
 */
package com.aldatro.video.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.model.PhotoMovieListBean;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Staggered grid of templates: each cell shows the template's cover at its aspect ratio, its
 * title and a VIP mark for paid templates; a tap hands the template to the listener.
 */
public class MySameItemAdapter extends AdItemAdapter {
    private final Context context;
    private final ItemClickListener listener;
    /**
     * getPhotoMovieItems hands out this list itself, so callers see later changes and their own
     * changes reach it.
     */
    private final List<PhotoMovieListBean.PhotoMovieItem> items = new ArrayList<>();
    /**
     * Last ads given to setAds, kept so that setItems can add them again after replacing the data.
     */
    private final List<TTNativeExpressAd> ads = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(PhotoMovieListBean.PhotoMovieItem item);
    }

    public MySameItemAdapter(Context context, ItemClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    public List<PhotoMovieListBean.PhotoMovieItem> getPhotoMovieItems() {
        return items;
    }

    /**
     * Clears before copying, so newItems must not be the list from getPhotoMovieItems: clearing it
     * first would leave nothing to copy. Null leaves an empty grid. Ads are added after the data
     * is set.
     */
    public void setItems(List<PhotoMovieListBean.PhotoMovieItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        setData(items);
        addAds(ads);
    }

    /**
     * A null or empty page returns early and leaves both lists untouched. Otherwise the page is
     * added here and appended in the base.
     */
    public void addItems(List<PhotoMovieListBean.PhotoMovieItem> more) {
        if (more == null || more.isEmpty()) {
            return;
        }
        items.addAll(more);
        appendData(more);
    }

    /**
     * Empties this list and the base's data, but keeps the stored ads for the next setItems.
     */
    public void clear() {
        items.clear();
        super.clear();
    }

    /** Ads loaded for the list: shown as ad rows among the templates, again after setItems. */
    public void setAds(List<TTNativeExpressAd> adList) {
        ads.clear();
        if (adList != null) {
            ads.addAll(adList);
        }
        addAds(ads);
    }

    @Override
    RecyclerView.ViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(context);
    }

    @Override
    void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemHolder holder = (ItemHolder) viewHolder;
        PhotoMovieListBean.PhotoMovieItem item = (PhotoMovieListBean.PhotoMovieItem) getData().get(position);
        // A ratio of 0 or below would give an infinite or negative cover height, so 0.75
        // (width/height) is used instead. A 300 px wide cell then gets a 400 px cover.
        holder.ratio = item.ratio > 0 ? item.ratio : 0.75f;
        // Asks for a new measure, because a recycled holder may have had another ratio and
        // onMeasure only reads the field during layout.
        holder.cover.requestLayout();
        // Uses the thumbnail, or the preview URL when the thumbnail is null or empty.
        String cover = !TextUtils.isEmpty(item.thumbnail) ? item.thumbnail : item.preview;
        Glide.with(context).load(cover).centerCrop().into(holder.cover);
        holder.title.setText(item.title == null ? "" : item.title);
        // Shows the mark only for paid templates (free == 0) whose hideVipIcon is false.
        holder.vip.setVisibility(item.free == 0 && !item.hideVipIcon ? android.view.View.VISIBLE : android.view.View.GONE);
        // A new listener on each bind captures this position's template, so a recycled holder
        // reports the item it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView vip;
        float ratio = 0.75f;

        ItemHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.parseColor("#2A2A2A"));
            float density = context.getResources().getDisplayMetrics().density;
            // 4 dp in pixels, used for the cell margin, the title padding and the badge's side
            // padding. At density 2.0 this is 8 px.
            int margin = (int) (4 * density);
            RecyclerView.LayoutParams rootParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rootParams.setMargins(margin, margin, margin, margin);
            root.setLayoutParams(rootParams);

            FrameLayout frame = new FrameLayout(context);
            cover = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Height follows the width from the parent and ignores the height spec. Width
                    // 360 with ratio 0.5 gives 720.
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    // ratio is width / height
                    setMeasuredDimension(width, Math.round(width / ratio));
                }
            };
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(Color.parseColor("#2A2A2A"));
            frame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            vip = new TextView(context);
            vip.setText("VIP");
            vip.setTextColor(Color.parseColor("#3A2A00"));
            vip.setTextSize(10);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.parseColor("#FFD36B"));
            badge.setCornerRadius(4 * density);
            vip.setBackground(badge);
            vip.setPadding(margin, 0, margin, 0);
            // Top | END puts the badge over the cover's top-end corner, since both share this
            // FrameLayout.
            frame.addView(vip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            root.addView(frame);

            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(12);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(margin, margin, margin, margin);
            root.addView(title);
        }
    }
}
