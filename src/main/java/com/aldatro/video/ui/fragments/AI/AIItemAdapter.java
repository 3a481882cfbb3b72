/*
 * Binds feature items into cards for a two-column staggered grid, sizing each card from the screen
 * width and the item's aspect ratio, and giving header items the full row. Previews ending in .pag
 * are downloaded to a local cache and played in a PAG view; every other preview is loaded with
 * Glide as a rounded image. The preview URL is stored as the PAG view's tag, so a download that
 * finishes after the holder has been rebound to another item is dropped. Clicks are debounced and
 * passed to the ItemClickListener given at construction.
 */
package com.aldatro.video.ui.fragments.AI;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import display.DensityUtils;

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.FeatureAIListResponse;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import download.DownloadManager;

import com.bumptech.glide.request.RequestOptions;

import util.ClickDebounceUtil;

import app.file.FileUtil;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import org.libpag.PAGComposition;
import org.libpag.PAGFile;
import org.libpag.PAGImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import util.HashUtils;
import util.MainHandler;

public class AIItemAdapter extends RecyclerView.Adapter<AIItemAdapter.MyItemViewHolder> {
    private static final String TAG = AIItemAdapter.class.getSimpleName();
    /**
     * The adapter's own copy of the list; setItems replaces its contents in one step.
     */
    private final ArrayList<FeatureAIListResponse.FeatureItem> items = new ArrayList<>();
    private final int itemWidth;
    private final JFTBaseActivity activity;
    private final ItemClickListener itemClickListener;

    public AIItemAdapter(JFTBaseActivity baseActivity, ItemClickListener itemClickListener) {
        this.activity = baseActivity;
        this.itemClickListener = itemClickListener;
        // The usable grid width is the screen width minus 30dp. For example, a 1080px screen at
        // density 3 gives 1080 − 90 = 990px.
        itemWidth = ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 30);
    }

    private void onItemClick(FeatureAIListResponse.FeatureItem item, View view){
        // Taps that come too soon after the previous one are ignored.
        if(ClickDebounceUtil.isFastClick()) return;
        // The item is forwarded only when the clicked view has an id.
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

    @Override
    public int getItemViewType(int position) {
        // Header items get view type 0 and all others type 1. Both use the same layout, but
        // RecyclerView keeps their holders in separate recycle pools.
        if (position < items.size() && items.get(position).isHeader) {
            return 0;
        } else {
            return 1;
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        try {
            FeatureAIListResponse.FeatureItem featureItem = items.get(position);
            ViewGroup.LayoutParams layoutParams = holder.flContainer.getLayoutParams();
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            if(featureItem.isHeader){
                params.setFullSpan(true);
                // A header keeps the width from the layout and is only given a height of 220dp.
                layoutParams.height = DensityUtils.dpToPx(activity, 220);
            }else{
                params.setFullSpan(false);
                // Each column gets half the grid width; with the 990px example, a card is 495px
                // wide.
                layoutParams.width = itemWidth / 2;
                if(featureItem.ratio <= 0){
                    // A missing or non-positive ratio defaults to 9:16 and is written back into
                    // the item. For example, 495 / 0.5625 gives a height of 880px.
                    featureItem.ratio = 9f / 16;
                }
                layoutParams.height = (int) (layoutParams.width / featureItem.ratio);
            }
            holder.flContainer.setLayoutParams(layoutParams);
            holder.titleView.setText(featureItem.title);
            // A null preview takes the image branch, which clears the thumbnail.
            holder.pagView.setTag(featureItem.preview);
            if (featureItem.preview != null && featureItem.preview.endsWith(".pag")) {
                holder.pagView.setVisibility(View.VISIBLE);
                holder.thumbnail.setVisibility(View.INVISIBLE);
                final String pagLocalDir = FileUtil.getPagsDir();
                // The file name comes from a hash of the URL, so each preview URL maps to one file
                // in the PAG directory.
                String localCacheName = HashUtils.hash(featureItem.preview) + ".pag";
                DownloadManager.download(featureItem.preview, pagLocalDir, localCacheName, false, false, new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onSuccess(String localPagPath) {
                        // The download callback may arrive off the main thread, so the view is
                        // updated on the main thread and only if the holder still shows the same
                        // preview.
                        MainHandler.getInstance().postOnMain(() -> {
                            if (featureItem.preview.equals(holder.pagView.getTag())) {
                                applyPagPath(holder, localPagPath);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onProgress(float progress) {

                    }
                });
            } else {
                holder.pagView.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Decodes at the card's pixel size and caches with DiskCacheStrategy.ALL, so later
                // binds can reuse the stored data.
                Glide.with(activity).load(featureItem.preview)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(layoutParams.width, layoutParams.height)
                        .apply(new RequestOptions().transform(new RoundedCornersTransformation(5)))
                        .into(holder.thumbnail);
            }
            // The listener is replaced on every bind, so a recycled holder always reports its
            // current item.
            holder.itemView.setOnClickListener(v -> onItemClick(featureItem, v));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

    }

    /**
     * Loads and starts the file only when the view has no composition yet or shows a different
     * path, so rebinding the same item does not restart its animation.
     */
    private static void applyPagPath(MyItemViewHolder holder, String localPagPath) {
        PAGComposition pagComposition = holder.pagView.getComposition();
        boolean doChangePag = pagComposition == null || !TextUtils.equals(localPagPath, ((PAGFile) pagComposition).path());
        if (doChangePag) {
            holder.pagView.setPath(localPagPath);
            holder.pagView.setRepeatCount(0);
            holder.pagView.play();
        }
    }

    @NonNull
    @Override
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both view types are inflated from the same layout; onBindViewHolder sets the span and
        // size.
        LayoutInflater inflater = LayoutInflater.from(activity);
        View contentView = inflater.inflate(R.layout.ai_item_layout, parent, false);
        return new MyItemViewHolder(contentView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<FeatureAIListResponse.FeatureItem> photoList) {
        items.clear();
        items.addAll(photoList);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(FeatureAIListResponse.FeatureItem item);
    }

    public static class MyItemViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout flContent;
        public FrameLayout flContainer;
        public ImageView thumbnail;
        public TextView titleView;
        public PAGImageView pagView;

        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            flContent = itemView.findViewById(R.id.fl_content);
            flContainer = itemView.findViewById(R.id.fl_container);
            thumbnail = itemView.findViewById(R.id.riv_thumbnail);
            titleView = itemView.findViewById(R.id.tv_title);
            pagView = itemView.findViewById(R.id.pag_view);
            pagView.setScaleMode(3);
        }
    }

}
