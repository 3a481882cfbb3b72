/*
 * Shows the AspectRatio values as a horizontal list of preview rectangles and reports the tapped
 * one with its index. Each rectangle is sized from its ratio's width and height. RADIO_NONE is
 * instead drawn from the ratio passed in, fitted into a 60-pixel box. show() builds the list and
 * posts a RecallEvent on the activity's bus. setItems replaces the data only after show() has
 * created the adapter.
 */
package app.ui.panels;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.RecallEvent;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import app.editor2.AspectRatio;

import java.util.Arrays;
import java.util.List;

public class CropRatioPanel {
    protected JFTBaseActivity activity;
    protected RecyclerView list;

    private RecyclerAdapter adapter;
    private CropSelectListener listener;
    /**
     * Width over height of the current media, used only to draw the RADIO_NONE item.
     */
    private double ratio;
    /**
     * Adapter position shown as selected; each row's index is compared against it when binding.
     */
    private int selected;

    public CropRatioPanel(JFTBaseActivity activity, TemplateMediaAssetsComposition composition, RecyclerView list, int selectIndex, double ratio, CropSelectListener listener) {
        this.activity = activity;
        this.ratio = ratio;
        this.list = list;
        this.selected = selectIndex;
        this.listener = listener;
    }

    private void setupList(RecyclerView list) {
        LinearLayoutManager ll = new LinearLayoutManager(activity);
        ll.setOrientation(LinearLayoutManager.HORIZONTAL);
        list.setLayoutManager(ll);
        adapter = new RecyclerAdapter<AspectRatio>(activity, Arrays.asList(AspectRatio.values()), new int[]{R.layout.item_crop_view}) {

            private void onItemClick(ViewHolder holder, AspectRatio ratio, View v) {
                // Refreshing all rows moves the highlight off the previous selection.
                selected = holder.getItemIndex();
                if (listener != null) {
                    listener.onRatioSelected(ratio, selected);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                // Rows are kept out of the recycle pool in both bind overloads, so a resized
                // preview view is not handed to another ratio.
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position, payloads);
            }

            @Override
            protected void bindItem(ViewHolder holder, AspectRatio ratio) {
                View v=holder.getView(R.id.v_crop);
                LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)(v.getLayoutParams());
                if(ratio!=AspectRatio.RADIO_NONE){
                    // Preview size in pixels is twice the ratio's own width and height values.
                    layoutParams.width=ratio.getWidth()*2;
                    layoutParams.height=ratio.getHeight()*2;
                }else{
                    // Fits RADIO_NONE into 60 px on its long side: ratio 1.5 gives 60×40, and
                    // ratio 0.5 gives 30×60.
                    if(CropRatioPanel.this.ratio > 1.0){
                        layoutParams.width=60;
                        layoutParams.height=(int)( 60/CropRatioPanel.this.ratio);
                    }else{
                        layoutParams.width=(int)(60*CropRatioPanel.this.ratio);
                        layoutParams.height=60;
                    }

                }
                v.setLayoutParams(layoutParams);

                TextView tv_name=(TextView)holder.getView(R.id.tv_name);
                tv_name.setText(ratio.getLabel());
                // Every row gets white text; only the background view marks the selection.
                tv_name.setTextColor(CropRatioPanel.this.activity.getResources().getColor(R.color.white));

                holder.getView(R.id.iv_img_bg).setVisibility(selected == holder.getItemIndex() ? View.VISIBLE : View.INVISIBLE);
                holder.getConvertView().setOnClickListener(v1 -> onItemClick(holder, ratio, v1));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.setIsRecyclable(false);
                super.onBindViewHolder(holder, position);
            }
        };
        // Up to 10 off-screen rows are kept in the view cache.
        list.setItemViewCacheSize(10);
        list.setAdapter(adapter);
    }

    public void show() {
        setupList(list);
        activity.getBusRegistrar().post(new RecallEvent(true));
    }

    public void setItems(List<AspectRatio> items) {
        if (adapter != null) {
            // Before show() the adapter is null, so the items are dropped.
            adapter.setData(items);
        }
    }

    public interface CropSelectListener {
        void onRatioSelected(AspectRatio ratio, int selectIndex);
    }
}
