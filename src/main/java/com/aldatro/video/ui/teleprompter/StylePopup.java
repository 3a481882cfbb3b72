/*
 * Bottom popup that edits one word item's display style: two seek bars set its scroll rate and
 * text size, and a horizontal strip of color swatches sets its color. show() attaches the item and
 * loads its values into the controls. Every later change is written straight onto that same
 * object, so the caller needs no separate save step. The view fields stay null until findViews
 * runs, and bindListeners and onViewReady both use them. Each of the two buttons dismisses the
 * popup before calling a Listener callback.
 */
package com.aldatro.video.ui.teleprompter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.WordsBean;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;
import app.ui.tools.SeekBarListenerAdapter;
import log.Logger;
import app.popup.BasePopup;

@SuppressLint("NotifyDataSetChanged")
public class StylePopup extends BasePopup {

    private IndicatorSeekBar bubbleSeekBarTextRate;
    private IndicatorSeekBar bubbleSeekBarTextSize;
    private Button btnAddWords;
    private Button btnCancel;
    private RecyclerView rvColors;

    private final Listener listener;
    private RecyclerAdapter<String> colorAdapter;
    /**
     * Item being edited; null until show() receives one, and while null the seek bars change
     * nothing and a color tap only moves the highlight.
     */
    private WordsBean.WordItem selectedItem;
    /**
     * Color whose swatch shows the highlight frame, compared with each list entry by equals.
     */
    private String selectedColor = "";

    public StylePopup(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onViewReady() {
        setupColorList(rvColors);
    }

    @Override
    protected void bindListeners() {
        btnAddWords.setOnClickListener(view -> onCancelClick(view));
        btnCancel.setOnClickListener(view -> onAddClick(view));
        // Each onSeeking report copies the bar's float progress onto the item, so the item always
        // holds the bar's latest position.
        bubbleSeekBarTextRate.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(selectedItem == null){
                    return;
                }
                selectedItem.textRate = seekParams.progressFloat;
            }
        });

        bubbleSeekBarTextSize.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                if(selectedItem == null){
                    return;
                }
                selectedItem.textSize = seekParams.progressFloat;
            }
        });
    }

    @Override
    protected void findViews(View view) {
        bubbleSeekBarTextRate = view.findViewById(R.id.bubbleSeekBarTextRate);
        bubbleSeekBarTextSize = view.findViewById(R.id.bubbleSeekBarTextSize);
        btnAddWords = view.findViewById(R.id.btnAddWords);
        btnCancel = view.findViewById(R.id.btnCancel);
        rvColors = view.findViewById(R.id.rvColors);

        // The size range comes from dpToPx of 16 and 50 dp, so textSize is stored in pixels, not
        // dp.
        bubbleSeekBarTextSize.setMin(DensityUtils.dpToPx(context, 16));
        bubbleSeekBarTextSize.setMax(DensityUtils.dpToPx(context, 50));
    }

    private void setupColorList(RecyclerView rvColors) {
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvColors.setLayoutManager(manager);
        List<String> data = new ArrayList<>();
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            // Inserting each entry at index 0 reverses the array, so entries A, B, C appear in the
            // strip as C, B, A.
            data.add(0, VevEditBean.CUSTOMCOLORLIST[i]);
        }
        colorAdapter = new RecyclerAdapter<String>(context, data, new int[]{R.layout.color_pick_top_oral}) {

            @Override
            protected void convert(ViewHolder holder, String item) {
                // Each swatch is painted with the parsed color string.
                holder.setBackgroundColor(R.id.ll_color, Color.parseColor(item));
                // Only the swatch equal to selectedColor shows its frame; a null selectedColor
                // frames none, since equals(null) is false.
                holder.setVisible(R.id.ll_color_bg, item.equals(selectedColor));
                // The color string rides on the row view as its tag, so the click handler reads it
                // back without a position lookup.
                holder.getItemView().setTag(item);
                holder.getItemView().setOnClickListener(view -> {
                    onColorClick(view);
                });
            }

            private void onColorClick(View view) {
                try {
                    selectedColor = (String) view.getTag();
                    if(selectedItem != null){
                        selectedItem.color = selectedColor;
                    }
                    // A full rebind moves the frame from the old swatch to the new one; any
                    // exception here is logged under the popup's tag rather than thrown.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(StylePopup.this.tag, e);
                }
            }
        };
        rvColors.setAdapter(colorAdapter);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_float_setting;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public void show(int page, WordsBean.WordItem item) {
        // The popup is shown first and loaded afterwards; a null item leaves the bars and swatches
        // as they were.
        super.showAtBottom(page);
        selectedItem = item;
        if(selectedItem == null){
            return;
        }
        // A negative value means unset: the rate falls back to 12, and the size to 18 dp in
        // pixels. The item takes them too, as a bar that already holds them reports nothing.
        if(selectedItem.textRate < 0){
            bubbleSeekBarTextRate.setProgress(12.f);
            selectedItem.textRate = 12.f;
        }else {
            bubbleSeekBarTextRate.setProgress(selectedItem.textRate);
        }
        if(selectedItem.textSize < 0){
            bubbleSeekBarTextSize.setProgress(DensityUtils.dpToPx(context, 18));
            selectedItem.textSize = DensityUtils.dpToPx(context, 18);
        }else {
            bubbleSeekBarTextSize.setProgress(selectedItem.textSize);
        }

        // If the adapter is not built yet, convert reads this value when it is, so the item's
        // swatch is still framed.
        selectedColor = selectedItem.color;
        if (colorAdapter != null) {
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismiss comes before the callback, so the listener runs with the popup already closed.
     */
    private void onCancelClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onAddClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onAdd();
        }
    }

    /**
     * Callbacks fired by the two buttons; with a null listener the buttons only dismiss.
     */
    public interface Listener {
        void onCancel();

        void onAdd();
    }
}
