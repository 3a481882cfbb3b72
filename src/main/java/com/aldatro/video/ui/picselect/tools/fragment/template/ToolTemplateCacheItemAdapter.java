/*
 * Shows locally cached template entries as cells of a staggered grid and reports taps back to the
 * owner. The owner fills the list with replaceItems. RecyclerView then calls onCreateViewHolder to
 * inflate a cell, and onBindViewHolder sizes its container from the template's aspect ratio and
 * loads the image at localPath with Glide. Each holder keeps the entry it was last bound to, and
 * its click handler passes that entry to the ItemClickListener.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ToolsEmoTemplateCache;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import com.bumptech.glide.request.RequestOptions;

import util.ClickDebounceUtil;

import java.util.ArrayList;
import java.util.List;

import org.libpag.PAGImageView;
import org.libpag.PAGScaleMode;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import display.DensityUtils;

import log.Logger;

public class ToolTemplateCacheItemAdapter extends RecyclerView.Adapter<ToolTemplateCacheItemAdapter.MyItemViewHolder> {
    private static final String TAG = ToolTemplateCacheItemAdapter.class.getSimpleName();
    private final ArrayList<ToolsEmoTemplateCache.Item> items = new ArrayList<>();
    private final JFTBaseActivity activity;
    private final ItemClickListener listener;
    private final int itemWidth;

    public ToolTemplateCacheItemAdapter(JFTBaseActivity activity, ItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Base width shared by all cells, computed once as screen width minus 75 dp; for example,
        // a 1080 px screen where 75 dp is 225 px gives 855, so each cell container is 427 px wide.
        this.itemWidth = ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 75.0F);
    }

    public interface ItemClickListener {
        void onItemClick(ToolsEmoTemplateCache.Item item);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        // Any failure while binding is logged, including the cast below when the RecyclerView does
        // not use a StaggeredGridLayoutManager, and the row keeps whatever the recycled view last
        // showed.
        try {
            ToolsEmoTemplateModule.ToolsEmoTemplateItem item = items.get(position).templateItem;
            ViewGroup.LayoutParams params = holder.flContainer.getLayoutParams();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(false);
            params.width = itemWidth / 2;
            // A ratio of zero or less would give an infinite or negative height, so it is replaced
            // with 1 on the model itself, and later binds of the same entry produce a square cell.
            if (item.getRatio() <= 0) {
                item.setRatio(1.0F);
            }
            // Height is width divided by the width-to-height ratio; at width 427 and ratio 0.75
            // this is 569 px.
            params.height = (int) (params.width / item.getRatio());
            holder.item = items.get(position);
            holder.flContainer.setLayoutParams(params);
            holder.title.setText(item.getTitle());
            // Decodes the local file at the cell's pixel size so the bitmap matches the container
            // set above, with both original and transformed results kept in Glide's disk cache.
            Glide.with(activity).load(items.get(position).localPath)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(params.width, params.height).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into(holder.thumbnail);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Every row uses one view type, so any holder can be recycled for any position.
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public @NonNull
    MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.tool_template_item_layout, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void replaceItems(List<ToolsEmoTemplateCache.Item> data) {
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }

    public class MyItemViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout flContent;
        public FrameLayout flContainer;
        public ImageView thumbnail;
        public TextView title;
        public PAGImageView pagView;
        public ToolsEmoTemplateCache.Item item;

        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            flContent = itemView.findViewById(R.id.fl_content);
            flContainer = itemView.findViewById(R.id.fl_container);
            thumbnail = itemView.findViewById(R.id.riv_thumbnail);
            title = itemView.findViewById(R.id.tv_title);
            pagView = itemView.findViewById(R.id.pag_view);
            pagView.setScaleMode(PAGScaleMode.Zoom);
            itemView.setOnClickListener(this::onClick);
        }

        private void onClick(View view) {
            // ignore repeated taps in quick succession
            if (ClickDebounceUtil.isFastClick()) return;
            // Sends the entry this holder was last bound to, so a recycled view reports its
            // current entry; nothing is sent when no listener was given.
            if (view.getId()!=0&&listener!=null){
                listener.onItemClick(item);
            }
        }
    }
}
