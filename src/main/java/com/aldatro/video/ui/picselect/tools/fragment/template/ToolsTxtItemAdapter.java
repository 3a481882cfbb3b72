/*
 * Shows the text of each layer in a list and reports which row was tapped. setLayers copies the
 * layers into the adapter, onBindViewHolder writes each layer's text and attaches a tap handler,
 * and a tap stores the layer, calls the ItemClickListener and rebinds all rows.
 */
package com.aldatro.video.ui.picselect.tools.fragment.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.ToolsEmoPAGBuildBean;

import log.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class ToolsTxtItemAdapter extends RecyclerView.Adapter<ToolsTxtItemAdapter.MyItemViewHolder> {
    private static final String TAG = ToolsTxtItemAdapter.class.getSimpleName();
    private Context context;
    /**
     * Adapter-owned copy of the rows; replaced wholesale by setLayers.
     */
    private ArrayList<ToolsEmoPAGBuildBean.AssetPAGLayer> layers = new ArrayList<>();
    private ItemClickListener listener;
    private int selectedIndex = 0;
    private ToolsEmoPAGBuildBean.AssetPAGLayer selectedLayer;

    public ToolsTxtItemAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tools_pag_txt_item_layout, parent, false);
        return new MyItemViewHolder(view);
    }

    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    @Override
    public void onBindViewHolder(@NonNull MyItemViewHolder holder, int position) {
        // Stops RecyclerView from reusing this holder for a different position.
        holder.setIsRecyclable(false);
        try {
            ToolsEmoPAGBuildBean.AssetPAGLayer assetPAGLayer = layers.get(position);
            // The layer's text goes straight into the TextView; a null text shows as empty.
            holder.textView.setText(assetPAGLayer.text);
            // The tag is what onItemClick passes to the listener.
            holder.itemView.setTag(assetPAGLayer);
            holder.itemView.setOnClickListener(view -> {
                onItemClick(assetPAGLayer, view);
            });
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void onItemClick(ToolsEmoPAGBuildBean.AssetPAGLayer assetPAGLayer, View view) {
        try {
            // Stored before the callback so the listener sees the new value.
            selectedLayer = assetPAGLayer;
            if (listener != null) {
                listener.onItemClicked((ToolsEmoPAGBuildBean.AssetPAGLayer) view.getTag());
            }
            // Rebinds every row after the listener has run.
            notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setLayers(Collection<ToolsEmoPAGBuildBean.AssetPAGLayer> layers) {
        this.layers.clear();
        // Passing null makes addAll throw after the list was cleared; there is no try here.
        this.layers.addAll(layers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return layers.size();
    }

    public static class MyItemViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public MyItemViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Called from the row's tap handler with the layer bound to that row.
     */
    public interface ItemClickListener {
        void onItemClicked(ToolsEmoPAGBuildBean.AssetPAGLayer data);
    }
}
