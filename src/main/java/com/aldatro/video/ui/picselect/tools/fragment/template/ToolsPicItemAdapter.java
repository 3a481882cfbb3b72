/*
 * Shows a horizontal-style list of image layers, each drawn from a file path or an in-memory
 * bitmap, and highlights the one last tapped. setLayers fills the adapter's own list.
 * onBindViewHolder builds each row and attaches click and long-click handlers. A tap records the
 * layer as selected, reports it to the ItemActionListener and rebinds every row so the highlight
 * moves. A long press only reports the layer and rebinds.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ToolsEmoPAGBuildBean;

import com.aldatro.video.base.JFTBaseApplication;
import app.network2.ImageLoader;
import log.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class ToolsPicItemAdapter extends RecyclerView.Adapter<ToolsPicItemAdapter.MyItemViewHolder> {
    private static final String TAG = ToolsPicItemAdapter.class.getSimpleName();
    private Context context;
    /**
     * Adapter-owned list; setLayers copies into it, so later changes to the caller's collection do
     * not appear until setLayers is called again.
     */
    private ArrayList<ToolsEmoPAGBuildBean.AssetPAGLayer> layers = new ArrayList<>();

    private ItemActionListener listener;
    private int selectedIndex = 0;
    /**
     * Starts null, so no row is highlighted at first. It is compared by reference in
     * onBindViewHolder, so it only matches a row holding the very same object; after setLayers
     * with new instances nothing is highlighted.
     */
    private ToolsEmoPAGBuildBean.AssetPAGLayer selectedLayer;

    public ToolsPicItemAdapter(Context context, ItemActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tools_default_template_image_item, parent, false);
        return new MyItemViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        // Keeps RecyclerView from reusing this holder's view for another position.
        holder.setIsRecyclable(false);
        try {
            ToolsEmoPAGBuildBean.AssetPAGLayer assetPAGLayer = layers.get(position);
            // A non-empty file path takes priority over the bitmap; the loader uses img_default
            // both as placeholder and on error.
            if (!TextUtils.isEmpty(assetPAGLayer.filePath)) {
                ImageLoader.load(JFTBaseApplication.instance, holder.imageView, assetPAGLayer.filePath, R.drawable.img_default, R.drawable.img_default);
            } else {
                Bitmap bitmap = assetPAGLayer.bitmap;
                // With no path and no bitmap the ImageView keeps whatever the inflated layout gave
                // it.
                if (bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap);
                }
            }
            holder.selectView.setSelected(selectedLayer == assetPAGLayer);
            // The tag is the object later handed to the listener, so it must be set on every bind.
            holder.itemView.setTag(assetPAGLayer);
            holder.itemView.setOnClickListener(view -> {
                onItemClick(assetPAGLayer, view);
            });
            holder.itemView.setOnLongClickListener(view -> onItemLongClick(view));
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void onItemClick(ToolsEmoPAGBuildBean.AssetPAGLayer assetPAGLayer, View view) {
        try {
            // Selection is stored before the listener runs, so a listener that reads adapter state
            // already sees the new choice.
            selectedLayer = assetPAGLayer;
            if (listener != null) {
                listener.onItemSelected((ToolsEmoPAGBuildBean.AssetPAGLayer) view.getTag());
            }
            // Rebinds all rows so the previous highlight is cleared and the new one drawn.
            notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private boolean onItemLongClick(View view) {
        try {
            if (listener != null) {
                listener.onItemLongClicked((ToolsEmoPAGBuildBean.AssetPAGLayer) view.getTag());
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        // Returning true consumes the long press, so the tap handler does not also fire.
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setLayers(Collection<ToolsEmoPAGBuildBean.AssetPAGLayer> layers) {
        this.layers.clear();
        // A null collection makes addAll throw, and this is outside any try, so the exception
        // reaches the caller after the list has already been cleared.
        this.layers.addAll(layers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }


    public static class MyItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View selectView;


        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            selectView = itemView.findViewById(R.id.v_select);
            imageView = (ImageView) itemView.findViewById(R.id.iv_default);
        }
    }

    /**
     * Callbacks run on the UI thread from within the adapter's click handlers, each with the
     * tapped row's layer.
     */
    public interface ItemActionListener {
        void onItemSelected(ToolsEmoPAGBuildBean.AssetPAGLayer data);

        void onItemLongClicked(ToolsEmoPAGBuildBean.AssetPAGLayer data);
    }
}
