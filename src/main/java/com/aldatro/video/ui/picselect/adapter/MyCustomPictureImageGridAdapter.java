/*
 * Shows local or library media in a square-cell grid, with an optional camera cell at position 0
 * that shifts every media position by one. onBindViewHolder maps each position to data through
 * offset(), loads the thumbnail and sets the duration, the selection badge and the progress ring.
 * The selected list is owned here: toggle edits it, renumbers the chosen media and reports through
 * onChange. Item taps split on isMaterial() and on whether the file already exists on the device.
 * Missing material files go to the PicSelectListeners together with the cell's progress view; all
 * other taps go to onPictureClick.
 */
package com.aldatro.video.ui.picselect.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnPhotoSelectChangedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listener.PicSelectListener;

/**
 * Grid of pictures and videos to pick from. In picking mode an item's badge toggles its selection
 * (numbered, up to the config's maximum) and a tap on the item opens it; an optional first cell
 * takes a photo. In material mode (library items that may still need downloading) a tap on an
 * item that is not on the device yet goes to the material listeners with the item's progress
 * view; items already on the device open like picked ones.
 */
public class MyCustomPictureImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The view type of the camera cell, returned only for position 0 when showCamera is set.
     */
    private static final int TYPE_CAMERA = 1;
    private static final int TYPE_MEDIA = 2;

    private final Context context;
    private final PictureSelectionConfig config;
    /**
     * The list handed to bindData is held as is, not copied.
     */
    private List<LocalMedia> data = new ArrayList<>();
    /**
     * The chosen media in the order they were chosen; an item's badge number is its index here
     * plus one.
     */
    private final List<LocalMedia> selected = new ArrayList<>();
    /**
     * When true, every adapter position is one higher than the data index.
     */
    private boolean showCamera;
    private boolean materialMode;
    private boolean materialLib;
    private OnPhotoSelectChangedListener<LocalMedia> photoSelectChangedListener;
    private PicSelectListener picSelectListener;
    private PicSelectListener itemClickListener;
    private PicSelectListener pictureItemClickListener;
    private OnFavoriteChangeListener favoriteChangeListener;
    private ReloadListener reloadListener;

    public interface ReloadListener {
        void onReload();
    }

    public interface OnFavoriteChangeListener {
        void onFavoriteChanged();
    }

    public MyCustomPictureImageGridAdapter(Context context, PictureSelectionConfig config) {
        this.context = context;
        this.config = config;
        // Without a config, the camera cell starts hidden.
        this.showCamera = config != null && config.isCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setMaterialMode(boolean materialMode) {
        this.materialMode = materialMode;
    }

    public void setMaterialLib(boolean materialLib) {
        this.materialLib = materialLib;
    }

    public void setOnPhotoSelectChangedListener(OnPhotoSelectChangedListener<LocalMedia> listener) {
        this.photoSelectChangedListener = listener;
    }

    public void setPicSelectListener(PicSelectListener listener) {
        this.picSelectListener = listener;
    }

    public void setOnItemClickListener(PicSelectListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnPictureItemClickListener(PicSelectListener listener) {
        this.pictureItemClickListener = listener;
    }

    public void setOnFavoriteChangeListener(OnFavoriteChangeListener listener) {
        this.favoriteChangeListener = listener;
    }

    public void setReloadListener(ReloadListener listener) {
        this.reloadListener = listener;
    }

    /** Replaces the items; the list itself is kept, so getData().addAll appends to it. */
    public void bindData(List<LocalMedia> medias) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null.
        this.data = medias != null ? medias : new ArrayList<>();
        notifyDataSetChanged();
    }

    public List<LocalMedia> getData() {
        return data;
    }

    public List<LocalMedia> getSelectedData() {
        return selected;
    }

    private boolean isMaterial() {
        return materialMode || materialLib;
    }

    private int offset() {
        return showCamera ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Ten media with the camera cell give 11 items.
        return data.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? TYPE_CAMERA : TYPE_MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_CAMERA) {
            SquareFrameLayout cell = new SquareFrameLayout(context);
            cell.setBackgroundColor(Color.parseColor("#2A2A2A"));
            TextView label = new TextView(context);
            label.setText("拍摄");
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // RecyclerView.ViewHolder is abstract, so the camera cell uses an empty anonymous
            // subclass.
            return new RecyclerView.ViewHolder(cell) {
            };
        }
        return new MediaHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_CAMERA) {
            // A camera cell tap only asks the listener to take a photo.
            holder.itemView.setOnClickListener(v -> {
                if (photoSelectChangedListener != null) {
                    photoSelectChangedListener.onTakePhoto();
                }
            });
            return;
        }
        MediaHolder h = (MediaHolder) holder;
        // With the camera cell shown, position 3 reads data index 2.
        LocalMedia media = data.get(position - offset());
        // Uses the real path when that file exists and falls back to getPath otherwise.
        String path = !TextUtils.isEmpty(media.getRealPath()) && new File(media.getRealPath()).exists()
                ? media.getRealPath() : media.getPath();
        Glide.with(context).load(path).centerCrop().into(h.image);

        boolean video = PictureMimeType.isHasVideo(media.getMimeType());
        h.duration.setVisibility(video ? View.VISIBLE : View.GONE);
        if (video) {
            // The duration is divided as milliseconds: 125000 gives 125 s, shown as "02:05".
            long seconds = media.getDuration() / 1000;
            h.duration.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
        }

        int index = selected.indexOf(media);
        // Material not yet on the device shows no badge, so it can't be selected until it is
        // there.
        h.check.setVisibility(isMaterial() && !isOnDevice(media) ? View.GONE : View.VISIBLE);
        h.check.setSelected(index >= 0);
        // An unselected item shows an empty badge.
        h.check.setText(index >= 0 ? String.valueOf(index + 1) : "");
        h.check.setOnClickListener(v -> toggle(media));
        // An item already on the device resets its ring to 0, which hides it, so a recycled cell
        // shows no stale progress.
        if (isOnDevice(media)) {
            h.progress.setProgress(0);
        }
        // The listener keeps the holder and reads its position only when tapped, since positions
        // can move after binding.
        h.itemView.setOnClickListener(v -> onItemClicked(h, media));
    }

    private static boolean isOnDevice(LocalMedia media) {
        String real = media.getRealPath();
        return !TextUtils.isEmpty(real) && new File(real).exists();
    }

    private void onItemClicked(MediaHolder holder, LocalMedia media) {
        // NO_POSITION comes back while the item is being removed or the layout is pending; such
        // taps are dropped.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int index = position - offset();
        // Missing material reaches every listener that is set: picSelectListener gets both
        // onPictureItemClick and onMaterialClick, then the item and picture listeners get theirs,
        // each with the cell's progress view.
        if (isMaterial() && !isOnDevice(media)) {
            if (picSelectListener != null) {
                picSelectListener.onPictureItemClick(data, index, media, holder.progress);
                picSelectListener.onMaterialClick(data, index, media, holder.progress);
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(data, index, media, holder.progress);
            }
            if (pictureItemClickListener != null) {
                pictureItemClickListener.onPictureItemClick(data, index, media, holder.progress);
            }
            return;
        }
        // Media on the device, and any media outside material mode, open through onPictureClick
        // with the data index.
        if (photoSelectChangedListener != null) {
            photoSelectChangedListener.onPictureClick(media, index);
        }
    }

    private void toggle(LocalMedia media) {
        if (selected.contains(media)) {
            selected.remove(media);
        } else {
            // selectionMode 1 is treated as single choice: a new pick replaces the previous one
            // and skips the maximum check.
            boolean single = config != null && config.selectionMode == 1;
            if (single) {
                selected.clear();
            } else if (config != null && config.maxSelectNum > 0 && selected.size() >= config.maxSelectNum) {
                return;
            }
            selected.add(media);
        }
        // Numbers follow the list order: removing B from [A, B, C] makes C number 2.
        for (int i = 0; i < selected.size(); i++) {
            selected.get(i).setNum(i + 1);
        }
        // Refreshes every cell, because a removal can change the badge numbers of other items.
        notifyDataSetChanged();
        if (photoSelectChangedListener != null) {
            photoSelectChangedListener.onChange(selected);
        }
    }

    /** A frame as tall as it is wide. */
    private static class SquareFrameLayout extends FrameLayout {
        SquareFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measures with the width spec for both sides, so each cell is as tall as it is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private static class MediaHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView duration;
        final TextView check;
        final CompletedView progress;

        MediaHolder(Context context) {
            super(new SquareFrameLayout(context));
            FrameLayout root = (FrameLayout) itemView;
            // Wrap height is requested, but the square measure sets the final height.
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Sizes below are in dp and multiplied by the density to get pixels.
            float density = context.getResources().getDisplayMetrics().density;
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.parseColor("#1F1F1F"));
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            duration = new TextView(context);
            duration.setTextColor(Color.WHITE);
            duration.setTextSize(11);
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            dlp.setMargins((int) (4 * density), 0, 0, (int) (4 * density));
            root.addView(duration, dlp);

            check = new TextView(context);
            check.setGravity(Gravity.CENTER);
            check.setTextColor(Color.WHITE);
            check.setTextSize(11);
            check.setBackground(checkBackground(density));
            // Fixed 22dp badge in the top end corner.
            int size = (int) (22 * density);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
            clp.setMargins(0, (int) (4 * density), (int) (4 * density), 0);
            root.addView(check, clp);

            progress = new CompletedView(context);
            // 40dp progress ring centred on the cell.
            int psize = (int) (40 * density);
            root.addView(progress, new FrameLayout.LayoutParams(psize, psize, Gravity.CENTER));
        }

        /**
         * Selected badges are a filled circle; others are a translucent circle with a white
         * outline.
         */
        private static android.graphics.drawable.StateListDrawable checkBackground(float density) {
            GradientDrawable off = new GradientDrawable();
            off.setShape(GradientDrawable.OVAL);
            off.setColor(Color.parseColor("#55000000"));
            off.setStroke((int) (1.5f * density), Color.WHITE);
            GradientDrawable on = new GradientDrawable();
            on.setShape(GradientDrawable.OVAL);
            on.setColor(Color.parseColor("#FF4A5B"));
            android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
            states.addState(new int[]{android.R.attr.state_selected}, on);
            // The empty state set matches every state, so it must be added after the selected one
            // or it would always win.
            states.addState(new int[]{}, off);
            return states;
        }
    }
}
