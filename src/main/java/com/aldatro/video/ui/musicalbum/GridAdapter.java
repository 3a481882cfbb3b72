/*
 * Adapter for a numbered grid of album asset slots. It binds each item's thumbnail, duration and
 * selection, and a click makes that item the only selected one before it is reported. Drag
 * reorders and swipe removals arrive from ItemTouchCallBack through ItemTouchListener. The given
 * list is stored without copying, so every move or removal changes the caller's list, and
 * onDataChanged is then fired. The RecyclerView reference exists only between attach and detach,
 * and onClick needs it to turn a view into a position.
 */
package com.aldatro.video.ui.musicalbum;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.tools.AttrsUtils;
import com.aldatro.video.base.JFTBaseActivity;

import java.util.Collections;
import java.util.List;

public class GridAdapter<T extends MusicAlbumAssetsView.AssetItem> extends RecyclerView.Adapter<GridAdapter.DataViewHolder> implements
        View.OnClickListener, ItemTouchCallBack.ItemTouchListener {
    private List<T> items;
    private Context context;
    private RecyclerView recyclerView;
    private OnItemActionListener actionListener;
    /**
     * Gates onMove; false makes every drag rejected. swipeEnabled gates onItemSwiped the same way,
     * and starts off, so swipe removal is ignored by default.
     */
    private boolean dragEnabled = true;
    private  boolean swipeEnabled= false;

    public GridAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onItemSwiped(int position) {
        if(!swipeEnabled){
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
        if (actionListener != null) {
            actionListener.onDataChanged();
        }
    }

    /**
     * Keeps selection single. For example, position 2 in a four-item list sets only item 2 to
     * true; a position outside the list clears them all.
     */
    private void markSelected(int position) {
        for (int c = 0; c < items.size(); c++) {
            items.get(c).selected = c == position;
        }
    }

    public static class DataViewHolder extends RecyclerView.ViewHolder {
        ImageView videoCover;
        LinearLayout textContainer;
        TextView timeText;
        TextView nameText;
        ImageView imageBackground;
        ImageView image;
        TextView iconText;

        public DataViewHolder(View itemView) {
            super(itemView);
            videoCover = itemView.findViewById(R.id.iv_video);
            textContainer = itemView.findViewById(R.id.ll_text_container);
            timeText = itemView.findViewById(R.id.tv_time);
            nameText = itemView.findViewById(R.id.tv_name);
            imageBackground = itemView.findViewById(R.id.iv_img_bg);
            image = itemView.findViewById(R.id.iv_img);
            iconText = itemView.findViewById(R.id.tv_icon);
        }
    }

    @Override
    public void onBindViewHolder(final DataViewHolder holder, int position) {
        MusicAlbumAssetsView.AssetItem item = items.get(position);
        holder.nameText.setText(String.valueOf(position + 1));
        holder.timeText.setText(item.getDurationText());
        holder.videoCover.setVisibility(item.isVideo() ? View.VISIBLE : View.INVISIBLE);
        holder.textContainer.setVisibility(item.hasAsset() ? View.VISIBLE : View.INVISIBLE);
        holder.imageBackground.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        if (item.hasAsset()) {
            ((JFTBaseActivity) context).loadImage(holder.image, item.thumbnailPath);
            holder.image.setVisibility(View.VISIBLE);
            holder.iconText.setVisibility(View.INVISIBLE);
            holder.nameText.setVisibility(View.VISIBLE);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.iconText.setVisibility(View.VISIBLE);
            Drawable drawableBag = AttrsUtils.getTypeValueDrawable(context, R.attr
                    .picture_num_style, R.drawable.shape_music_album_bg);
            holder.imageBackground.setBackground(drawableBag);
            holder.imageBackground.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @NonNull
    public DataViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root's XML layout params, so wrap-content,
        // vertically centred params are set by hand below. The adapter is the click listener for
        // every item view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_music_album_asset_layout, null);
        view.setOnClickListener(this);
        DataViewHolder viewHolder = new DataViewHolder(view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(layoutParams);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public void setActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@androidx.annotation.NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onClick(View v) {
        if (actionListener != null) {
            int pos = recyclerView.getChildAdapterPosition(v);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            markSelected(pos);
            actionListener.onItemClick(recyclerView, v, pos, items.get(pos));
            notifyDataSetChanged();
        }

    }

    @Override
    public void onDetachedFromRecyclerView(@androidx.annotation.NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        if(!dragEnabled){
            return false;
        }
        // The last item cannot be moved and nothing can be moved onto it
        int seekPosition = items.size() - 1;
        if (fromPosition == seekPosition || toPosition == seekPosition) {
            return false;
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if (actionListener != null) {
            actionListener.onDataChanged();
        }
        return true;
    }


    /**
     * Callbacks to the screen that owns the grid. onDataChanged fires after each accepted move or
     * swipe removal, and onItemClick fires after the clicked item becomes the selected one.
     */
    public interface OnItemActionListener {
        void onItemClick(RecyclerView parent, View v, int position, MusicAlbumAssetsView.AssetItem assetItem);

        void onDataChanged();
    }
}
