/*
 * Shows a style popup for a progress layer. A seek bar sets the font size of every range's text as
 * a fraction of the preview width, and color and pendant lists write the chosen index into the
 * layer's style bean. Each change resets the editor. initPopup must be called first, because it
 * stores the layer, finds the widgets and binds them. The popup releases itself when a selection
 * event holds neither a media asset nor attached music.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.template.model.ProgressLayer;
import com.aldatro.video.ui.template.model.ProgressStyleBean;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import editor.EditorContext;
import timeline.TimelinePresenter;
import app.ui.tools.SeekBarListenerAdapter;

import java.util.List;

@SuppressLint("NotifyDataSetChanged")
public class ProgressStyleHandler<T> extends TimelineEditHandler<T> {

    /**
     * Seek bar whose progress is the font size in preview-width pixels.
     */
    private IndicatorSeekBar seekBar;
    private ViewGroup pendantContainer; // 挂件
    private RecyclerView colorRecycler; // 颜色
    private RecyclerView pendantRecycler; // 挂件
    /**
     * Layer being styled; it is set by initPopup, and nothing is bound while it is null.
     */
    private ProgressLayer progressLayer;

    public ProgressStyleHandler(EditorContext context, RelativeLayout editContainer, TimelinePresenter<T> controller) {
        super(context, editContainer, controller);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            SelectedAsset asset = (SelectedAsset) event;
            // Releases the popup only when both the media asset and the attached music are null.
            if (asset.selectedMediaAsset == null && asset.selectedAttachedMusic == null) {
                release();
            }
        }
    }

    /**
     * Returns early without a layer or style bean, leaving the widgets unbound. The seek bar
     * starts from the first range that has an entity. For example, a fontSizeInPercent of 0.05 at
     * a preview width of 1080 gives progress 54.
     */
    protected void bindProgressStyle() {
        if (progressLayer == null) return;
        ProgressStyleBean styleBean = progressLayer.getStyleBean();
        if (styleBean == null) return;
        for (ProgressLayer.ProgressRange range : progressLayer.getProgressRanges()) {
            VideoTextEntity entity = range.getEntity();
            if (entity == null) continue;
            seekBar.setProgress(entity.getFontSizeInPercent() * getComposition().getVideoPreviewSize().getWidth());
            break;
        }
        seekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Every range with an entity gets the same size. Seeking to 54 at width 1080
                // stores 54 / 1080 = 0.05 in each.
                for (ProgressLayer.ProgressRange range : progressLayer.getProgressRanges()) {
                    VideoTextEntity entity = range.getEntity();
                    if (entity == null) continue;
                    entity.setFontSizeInPercent(seekParams.progressFloat / getComposition().getVideoPreviewSize().getWidth());
                }
                resetEditor();
            }
        });
        List<ProgressStyleBean.ProgressColor> colorList = styleBean.colorList;
        // Returning here also skips binding the pendant list.
        if (colorList == null) return;
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(mLayoutManager);
        RecyclerAdapter<ProgressStyleBean.ProgressColor> colorAdapter = new RecyclerAdapter<ProgressStyleBean.ProgressColor>(getActivity(), colorList, new int[]{R.layout.item_progress_color_view}) {

            private void selectColor(ProgressStyleBean bean, ViewHolder holder, View v) {
                // The adapter position is stored as the color index, and notifyDataSetChanged
                // rebinds the rows so the marker moves to the tapped color.
                bean.colorIndex = holder.getItemPosition();
                notifyDataSetChanged();
                resetEditor();
            }

            @Override
            protected void convert(ViewHolder holder, ProgressStyleBean.ProgressColor colorStyle) {
                // Color.parseColor throws IllegalArgumentException if the string is not a color it
                // can parse.
                holder.setBackgroundColor(R.id.iv_color, Color.parseColor(colorStyle.first));
                holder.getView(R.id.v_selected).setVisibility(holder.getItemPosition() == styleBean.colorIndex ? View.VISIBLE : View.GONE);
                holder.getConvertView().setOnClickListener(v -> selectColor(styleBean, holder, v));
            }
        };
        colorRecycler.setAdapter(colorAdapter);
        List<ProgressStyleBean.PendantItem> pendantList = styleBean.pendantList;
        // The pendant section is made visible only when there is at least one pendant.
        if (pendantList == null || pendantList.isEmpty()) return;
        pendantContainer.setVisibility(View.VISIBLE);
        LinearLayoutManager pendantLayoutManager = new LinearLayoutManager(getActivity());
        pendantLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pendantRecycler.setLayoutManager(pendantLayoutManager);
        RecyclerAdapter<ProgressStyleBean.PendantItem> pendantAdapter = new RecyclerAdapter<ProgressStyleBean.PendantItem>(getActivity(), pendantList, new int[]{R.layout.item_progress_pendant_view}) {

            private void selectPendant(ProgressStyleBean bean, ViewHolder holder, View v) {
                // Same scheme as the colors: the tapped position becomes pendantIndex and the rows
                // are redrawn.
                bean.pendantIndex = holder.getItemPosition();
                notifyDataSetChanged();
                resetEditor();
            }

            @Override
            protected void convert(ViewHolder holder, ProgressStyleBean.PendantItem data) {
                // Each pendant image is loaded from its url through the activity's loader.
                getActivity().loadImage((ImageView) holder.getView(R.id.iv_img), data.url);
                holder.getView(R.id.v_selected).setVisibility(holder.getItemPosition() == styleBean.pendantIndex ? View.VISIBLE : View.GONE);
                holder.getConvertView().setOnClickListener(v -> selectPendant(styleBean, holder, v));
            }
        };
        pendantRecycler.setAdapter(pendantAdapter);
    }

    public void initPopup(SelectedAsset selected, ProgressLayer progressLayer) {
        // super.showEditView runs first because contentView is read next, and the layer is stored
        // before bindProgressStyle reads it.
        super.showEditView(selected);
        this.progressLayer = progressLayer;
        seekBar = contentView.findViewById(R.id.bubbleSeekBar);
        pendantContainer = contentView.findViewById(R.id.ll_iterator);
        colorRecycler = contentView.findViewById(R.id.rv_colors);
        pendantRecycler = contentView.findViewById(R.id.rv_iterators);
        bindProgressStyle();
        // 关闭这个页面
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                reportEdit("删除进度点");
            }

            @Override
            public void close() {

            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_progerss_style_layout;
    }
}
