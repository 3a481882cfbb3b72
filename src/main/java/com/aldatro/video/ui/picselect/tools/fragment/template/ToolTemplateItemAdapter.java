/*
 * Shows online template entries as cells of a staggered grid, sizing each cell from the template's
 * aspect ratio and reporting taps to an ItemClickListener. Entries arrive through replaceItems or
 * are appended with addItems. While binding, a thumbnail URL ending in .pag is downloaded to a
 * file named after a hash of the URL and played in the holder's PAGImageView. Any other URL is
 * loaded as a still image with Glide. Because downloads finish later, the holder's item field is
 * checked against the bound entry before showPag touches the view.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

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

import com.bumptech.glide.Glide;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.ToolsEmoTemplateModule;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.RoundedCornersTransformation;

import com.bumptech.glide.request.RequestOptions;

import download.DownloadManager;

import java.util.ArrayList;
import java.util.List;

import util.HashUtils;
import util.MainHandler;

import org.libpag.PAGFile;
import org.libpag.PAGImageView;
import org.libpag.PAGScaleMode;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.file.FileUtil;

import display.DensityUtils;

import util.ClickDebounceUtil;

import log.Logger;

public class ToolTemplateItemAdapter extends RecyclerView.Adapter<ToolTemplateItemAdapter.MyItemViewHolder> {
    private static final String TAG = ToolTemplateItemAdapter.class.getSimpleName();
    private final ArrayList<ToolsEmoTemplateModule.ToolsEmoTemplateItem> items = new ArrayList<>();
    private final JFTBaseActivity activity;
    private final ItemClickListener listener;
    private final int itemWidth;

    public ToolTemplateItemAdapter(JFTBaseActivity activity, ItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Computed once as screen width minus 75 dp; each cell's container gets half of it.
        this.itemWidth = ScreenUtils.getScreenWidth(activity) - DensityUtils.dpToPx(activity, 75.0F);
    }

    public interface ItemClickListener {
        void onItemClick(ToolsEmoTemplateModule.ToolsEmoTemplateItem item);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addItems(List<ToolsEmoTemplateModule.ToolsEmoTemplateItem> data) {
        // Appends after the current entries rather than replacing them, then redraws every row.
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        try {
            ToolsEmoTemplateModule.ToolsEmoTemplateItem item = items.get(position);
            ViewGroup.LayoutParams params = holder.flContainer.getLayoutParams();
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(false);
            params.width = itemWidth / 2;
            // Zero or negative ratios are rewritten to 1 on the model, since dividing by zero
            // would give an infinite height; the cell then becomes square.
            if (item.getRatio() <= 0) {
                item.setRatio(1.0F);
            }
            params.height = (int) (params.width / item.getRatio());
            // Must be set before the download starts, because the callback compares against it to
            // detect that the holder was rebound to another entry.
            holder.item = item;
            holder.flContainer.setLayoutParams(params);
            holder.title.setText(item.getTitle());
            if (item.getThumbnailUrl().endsWith(".pag")){
                holder.pagView.setVisibility(View.VISIBLE);
                // The still image is hidden but keeps its place in the layout.
                holder.thumbnail.setVisibility(View.INVISIBLE);
                String dir = FileUtil.getPagsDir();
                // The file name depends only on the URL, so every entry with the same URL maps to
                // the same file in the animation directory.
                String path = HashUtils.hash(item.getThumbnailUrl())+".pag";
                DownloadManager.download(item.getThumbnailUrl(), dir, path, false, false, new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onSuccess(String path) {
                        MainHandler.getInstance().postOnMain(()-> {
                            // The callback can arrive after scrolling has rebound this holder; the
                            // identity check drops results meant for an earlier entry, so a stale
                            // download is not loaded into a reused row.
                            if (holder.item == item) showPag(holder,path);
                        });
                    }
                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onProgress(float progress) {

                    }

                });
            }else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.pagView.setVisibility(View.INVISIBLE);
                // Non-animation thumbnails load from the URL at the cell's pixel size with rounded
                // corners.
                Glide.with(activity).load(item.getThumbnailUrl())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(params.width, params.height).apply(new RequestOptions().transform(new RoundedCornersTransformation(5))).into(holder.thumbnail);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    // Plays the downloaded animation unless the view already shows this file.
    private static void showPag( MyItemViewHolder holder, String path) {
        // Comparing against the current composition's path avoids restarting playback when a row
        // is rebound to a file it already shows. For a new file it also records the path on the
        // entry and switches the scale mode from the Zoom set in the constructor to LetterBox
        // before playing.
        if (holder.pagView.getComposition() == null || !TextUtils.equals(path, ((PAGFile) holder.pagView.getComposition()).path())) {
            holder.item.setDownloadPath(path);
            holder.pagView.setPath(path);
            holder.pagView.setScaleMode(PAGScaleMode.LetterBox);
            holder.pagView.setRepeatCount(0);
            holder.pagView.play();
        }
    }
    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    @Override
    public @NonNull
    MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.tool_template_item_layout, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    public void replaceItems(List<ToolsEmoTemplateModule.ToolsEmoTemplateItem> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public class MyItemViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout flContent;
        public FrameLayout flContainer;
        public ImageView thumbnail;
        public TextView title;
        public PAGImageView pagView;
        public ToolsEmoTemplateModule.ToolsEmoTemplateItem item;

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
            // Sends the entry this holder was last bound to; nothing is sent when no listener was
            // given.
            if (view.getId()!=0&&listener!=null){
                listener.onItemClick(item);
            }
        }
    }
}
