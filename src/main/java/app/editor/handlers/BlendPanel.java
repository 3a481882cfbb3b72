/*
 * Presents a horizontal list of blend modes and an opacity slider for the media asset currently
 * selected on the timeline. showEditView looks up the list and the slider inside contentView,
 * fills the list with a fixed set of blend items, and sets the slider from the asset's stored
 * opacity. Tapping a blend item records the mode on the asset's videoAdjust and asks the timeline
 * controller to apply it. Dragging the slider writes the new opacity back the same way and
 * re-applies the asset's transform layout. Both paths call getSelectedAsset again on each event
 * rather than keeping the asset passed to showEditView.
 */
package app.editor.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.BlendType;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.meicam.sdk.NvsStreamingContext;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.List;

import editor.EditorContext;

import timeline.TimelinePresenter;

public class BlendPanel<T> extends TimelineEditHandler<T> {

    /**
     * Bound in showEditView and null until then, so setupOpacitySlider can only run after that
     * lookup.
     */
    private IndicatorSeekBar opacitySeekBar;
    /**
     * Opacity on a 0..1 scale, read from the asset when the slider is set up; the slider shows it
     * multiplied by 100. Only setupOpacitySlider sets it, while onSeeking works with its own local
     * value.
     */
    private float opacity = 1f;

    public BlendPanel(EditorContext editorContext, RelativeLayout contentView, TimelinePresenter<T> iEditorListener) {
        super(editorContext, contentView, iEditorListener);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_pinp_blend;
    }

    /**
     * One entry in the blend list: the label shown, a preview image address (empty for the first,
     * normal entry) and the blend mode applied on tap.
     */
    class BlendItem {
        public String imageUrl;
        public String name;
        public BlendType blendType;

        public BlendItem(String name, String imageUrl, BlendType blendType) {
            this.imageUrl = imageUrl;
            this.name = name;
            this.blendType = blendType;
        }
    }

    /**
     * Builds the fixed list in display order. Index 0 is always the normal blend, and the adapter
     * relies on that to show a local "none" icon instead of loading an image. Labels come from
     * string resources, so the activity must be available when this runs.
     */
    private List<BlendItem> buildBlendItems() {
        List<BlendItem> items = new ArrayList<>();
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_normal), "", BlendType.normal));

        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_screen), "http://assets.example/blend/blend_1.jpg", BlendType.screen));
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_light), "http://assets.example/blend/blend_3.jpg", BlendType.light));

        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_add), "http://assets.example/blend/blend_2.jpg", BlendType.add));
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_dim), "http://assets.example/blend/blend_4.jpg", BlendType.dim));

        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_soft_light), "http://assets.example/blend/blend_5.jpg", BlendType.softLight));
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_hard_light), "http://assets.example/blend/blend_6.jpg", BlendType.hardLight));


        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_multiply), "http://assets.example/blend/blend_7.jpg", BlendType.multiply));
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_color_blur), "http://assets.example/blend/blend_8.jpg", BlendType.colorBurn));
        items.add(new BlendItem(getActivity().getResources().getString(R.string.blend_color_dodgo), "http://assets.example/blend/blend_9.jpg", BlendType.cascolorDodge));
        return items;
    }

    class BlendAdapter extends RecyclerAdapter<BlendItem> {
        /**
         * Position of the highlighted item; -1 means nothing is highlighted. That is the state
         * each time setupRecyclerView creates a new adapter, even if the asset already has a blend
         * set.
         */
        private int selectedIndex = -1;

        BlendAdapter(Context context, List<BlendItem> datas, @LayoutRes int... resIds) {
            super(context, datas, resIds);
        }

        @Override
        protected void bindItem(ViewHolder viewHolder, final BlendItem item) {
            // Position 0 is the normal entry with an empty image address, so it gets a centred
            // local icon rather than a network load.
            if (viewHolder.getItemPosition() == 0) {
                ((ImageView) viewHolder.getView(R.id.iv_img)).setScaleType(ImageView.ScaleType.CENTER);
                viewHolder.setImageResource(R.id.iv_img, R.drawable.icon_none);
            } else {
                getActivity().loadImage((ImageView) viewHolder.getView(R.id.iv_img), item.imageUrl);
            }
            viewHolder.setText(R.id.tv_name, item.name);
            // The highlight background appears only on the item whose position equals
            // selectedIndex; the rebind after notifyDataSetChanged moves it.
            viewHolder.setVisible(R.id.iv_img_bg, selectedIndex == viewHolder.getItemPosition());
            // A fresh listener is made on each bind and holds the holder, so the position it reads
            // at click time is the holder's current one.
            viewHolder.getItemView().setOnClickListener(new BlendItemClickListener(viewHolder, item));


        }

        class BlendItemClickListener implements View.OnClickListener {
            final ViewHolder holder;
            final BlendItem item;

            BlendItemClickListener(ViewHolder holder, BlendItem item) {
                this.holder = holder;
                this.item = item;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // Only a change of selection triggers a full rebind. Tapping the highlighted item
                // again skips the refresh but still re-applies the blend below.
                if (selectedIndex != holder.getItemPosition()) {
                    selectedIndex = holder.getItemPosition();
                    notifyDataSetChanged();
                }
                // With no selected asset the highlight still moves, but nothing is written to any
                // asset.
                if (getSelectedAsset() == null) {
                    return;
                }
                // The mode is stored on the asset model first, and then applyBlend receives the
                // whole asset, so the order of these two calls matters.
                getSelectedAsset().videoAdjust.setBlend(item.blendType);
                getTimelineController().applyBlend(getSelectedAsset());
            }
        }
    }

    private RecyclerView blendList;

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        // The base call runs before the view lookups; setupOpacitySlider then reads the asset
        // through getSelectedAsset.
        super.showEditView(selectedAsset);
        View sub = this.contentView;
        // Without a content view there is nothing to bind, so neither the list nor the slider is
        // set up.
        if (sub == null) {
            return;
        }
        blendList = sub.findViewById(R.id.rv_blends);
        opacitySeekBar = sub.findViewById(R.id.bubbleSeekBar);
        setupRecyclerView();
        setupOpacitySlider();

    }

    private void setupRecyclerView() {
        // A new layout manager and adapter are created on every showEditView, so the highlight
        // starts cleared each time.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        blendList.setLayoutManager(layoutManager);
        blendList.setAdapter(new BlendAdapter(getActivity(), buildBlendItems(), R.layout.item_blend_view));
    }

    private void setupOpacitySlider() {
        MediaAsset selectedAsset = getSelectedAsset();
        // With no asset the slider keeps its current position and listener.
        if (selectedAsset == null) {
            return;
        }
        opacity = (float) selectedAsset.videoAdjust.getOpacity();
        // Example: a stored opacity of 0.35 puts the slider at 35.
        opacitySeekBar.setProgress(opacity * 100);
        opacitySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
                // Recorded once when a drag starts, not on each seek step.
                reportEdit("透明度");
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onSeeking(SeekParams seekParams) {
                // Stops the shared streaming context before each change to the asset.
                NvsStreamingContext.getInstance().stop(4);
                MediaAsset selectedAsset = getSelectedAsset();
                if (selectedAsset == null) {
                    return;
                }
                // Reverses the setup scaling: progress 35 gives an opacity of 0.35.
                float opacity = seekParams.progressFloat / 100f;
                selectedAsset.videoAdjust.setOpacity(opacity);
                // Opacity takes effect through the transform layout call, not through applyBlend.
                getTimelineController().applyAssetTransformLayout(getSelectedAsset());
                resetEditor();
            }
        });
    }


}
