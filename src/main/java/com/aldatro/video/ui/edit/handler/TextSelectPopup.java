/*
 * A popup that lists the composition's text entities with their start times and lets the user tick
 * any of them. Each row tap adds or removes its entity from selectedTexts. The select-all button
 * replaces the whole selection at once. Every change is reported through SelectionListener and
 * redrawn, and the button label follows whether every text is selected.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.popup.BasePopup;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import util.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本列表选择弹窗
 */
public class TextSelectPopup extends BasePopup {
    private TextView selectAllButton;
    private RecyclerView listView;
    private ImageView okButton;
    private TemplateMediaAssetsComposition composition;
    private RecyclerAdapter<VideoTextEntity> adapter;
    private SelectionListener listener;
    /**
     * Replaced by the composition's list in the constructor; the adapter is first built over this
     * empty list.
     */
    private List<VideoTextEntity> allTexts = new ArrayList<>();
    /**
     * Starts as the caller's list, so row toggles change that list in place until select-all swaps
     * in a new one.
     */
    private List<VideoTextEntity> selectedTexts = new ArrayList<>();

    public TextSelectPopup(Context context, TemplateMediaAssetsComposition composition, List<VideoTextEntity> selected) {
        super(context);
        this.composition = composition;
        this.allTexts = composition.videoTextEntities;
        this.selectedTexts = selected;
        // The adapter must already exist when super(context) returns, because it is created in
        // findViews through setupList.
        adapter.setData(allTexts);
        refreshSelectAllText();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_text_read_layout;
    }

    private void showSelectAllText() {
        selectAllButton.setSelected(false);
        selectAllButton.setText("全选");
    }

    public interface SelectionListener {
        void onSelectionChanged(List<VideoTextEntity> selectedList);
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter<VideoTextEntity>(context, allTexts, new int[]{R.layout.item_text_read_layout}) {
            @Override
            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            protected void convert(ViewHolder holder, VideoTextEntity videoText) {
                LinearLayout container = (LinearLayout) holder.getView(R.id.ll_container);
                TextView nameView = (TextView) holder.getView(R.id.et_text);
                TextView timeView = (TextView) holder.getView(R.id.tv_time);
                ImageView selectedView = (ImageView) holder.getView(R.id.iv_selected);
                nameView.setText(videoText.getText());
                // Start times are in seconds and are converted to milliseconds for formatting, for
                // example 2.5 becomes 2500.
                timeView.setText(TimeFormatUtils.formatMinutesSeconds((long)(videoText.getTimeRange().startTime * 1000)));
                if (selectedTexts.contains(videoText)) {
                    selectedView.setImageResource(R.drawable.qs_selected_icon);
                } else {
                    selectedView.setImageResource(R.drawable.qs_unselected_icon);
                }
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // contains and remove rely on VideoTextEntity equality to find the entry
                        // being toggled.
                        if (selectedTexts.contains(videoText)) {
                            selectedTexts.remove(videoText);
                        } else {
                            selectedTexts.add(videoText);
                        }
                        if (listener != null) {
                            listener.onSelectionChanged(selectedTexts);
                        }
                        refreshSelectAllText();
                        // A full redraw updates the tick icons of every row, not only the tapped
                        // one.
                        notifyDataSetChanged();
                    }
                });
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    protected void onViewReady() {
    }

    private void showDeselectAllText() {
        selectAllButton.setSelected(true);
        selectAllButton.setText("取消全选");
    }

    private void refreshSelectAllText() {
        // Only the sizes are compared: with 3 texts and 3 selected the button offers deselect all,
        // otherwise it offers select all.
        if (allTexts.size() == selectedTexts.size()) {
            showDeselectAllText();
        } else {
            showSelectAllText();
        }
    }

    @Override
    protected void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state says whether everything is selected. Both branches
                // assign a new list, so later toggles edit that list rather than the one passed to
                // the constructor, and the listener receives the new one.
                if (selectAllButton.isSelected()) {
                    showSelectAllText();
                    selectedTexts = new ArrayList<>();
                } else {
                    showDeselectAllText();
                    selectedTexts = new ArrayList<>(allTexts);
                }
                if (listener != null) {
                    listener.onSelectionChanged(selectedTexts);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void findViews(View root) {
        setMaskColor(Color.parseColor("#7F000000"));
        okButton = root.findViewById(R.id.iv_ok);
        selectAllButton = root.findViewById(R.id.tv_select);
        listView = root.findViewById(R.id.rv_list);
        // Needs listView, which is bound just above.
        setupList();
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
