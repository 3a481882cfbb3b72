/*
 * Shows a panel with two pages switched by a radio group: a four-column grid of watermark
 * templates drawn as thumbnails, and a list of editable text rows for the chosen watermark.
 * Picking a template builds a new entity from it, copies that into editEntity and hands it to
 * editTarget through EntityUpdateListener; editing a row writes the text back into entity and
 * editEntity and calls scheduleTick(50). A KeyboardHeightObserver registered on the window's decor
 * view resizes the text list and content while the keyboard is up. When the keyboard hides, it
 * shows every row again. Callers use showEntity, which sets the entity and then runs setupPanel
 * and setupLists, and release removes the decor-view listener.
 */
package com.aldatro.video.ui.edit.handler.water;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.KeyboardHeightObserver;
import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.WatermarkingEntity;
import com.aldatro.video.widget.RoundAngleImageView;
import log.Logger;
import material.BitmapRenderer;
import material.TemplateCatalog;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class WatermarkingListPanel<T extends WatermarkingListPanel.EntityUpdateListener> extends TimelineEditHandler<T> {
    private RecyclerView itemsView;
    private RecyclerView textsView;
    private RadioGroup functionGroup;
    /**
     * 0 opens on the template grid; any other value opens on the text page when an entity exists.
     */
    private int mode = 0;
    /**
     * Working watermark whose texts are listed; replaced with a fresh copy each time a template is
     * tapped.
     */
    private WatermarkingEntity entity;
    private RecyclerAdapter<String> textAdapter;
    /**
     * -1 shows every text row; otherwise only the row at this position keeps its 40 dp height and
     * the others collapse to 0.
     */
    private int selectedIndex = -1;
    private List<String> textList = new ArrayList<>();

    private void setupLists() {
        List<WatermarkingEntity> allWaterInfos = TemplateCatalog.listWatermarks(getComposition().getVideoPreviewSize());
        itemsView.addItemDecoration(new GridSpacingItemDecoration(4,
                ScreenUtils.dip2px(getActivity(), 10), false));
        itemsView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        itemsView.setItemViewCacheSize(100);
        // Cell size leaves room for five 10 dp gaps across four columns; with a 1080 px screen and
        // 10 dp equal to 30 px, each cell is (1080 - 150) / 4 = 232 px.
        int size = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 10) * (3 + 2)) / 4;
        int padding = DensityUtils.dpToPx(getActivity(), 4);
        // A one-element array so the click lambdas can update the tapped adapter position.
        final int[] index = {-1};
        itemsView.setAdapter(new RecyclerAdapter<WatermarkingEntity>(getActivity(), allWaterInfos, new int[]{R.layout.item_watermarking_view}) {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void convert(ViewHolder holder, WatermarkingEntity info) {
                LinearLayout lay_mat = holder.getView(R.id.ll_con);
                lay_mat.setPadding(0, 0, 0, 0);
                GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) lay_mat.getLayoutParams();
                layoutParams.width = layoutParams.height = size;
                lay_mat.setLayoutParams(layoutParams);
                RoundAngleImageView ivImg = holder.getView(R.id.iv_img);
                RelativeLayout.LayoutParams layoutParamsImg = (RelativeLayout.LayoutParams) ivImg.getLayoutParams();
                layoutParamsImg.width = layoutParamsImg.height = size - padding;
                ivImg.setLayoutParams(layoutParamsImg);

                ImageView ivBg = holder.getView(R.id.iv_img_bg);
                layoutParamsImg = (RelativeLayout.LayoutParams) ivBg.getLayoutParams();
                layoutParamsImg.width = layoutParamsImg.height = size - 2;
                ivBg.setLayoutParams(layoutParamsImg);

                // The highlight shows on the last tapped cell and on any template whose type
                // matches the current entity's type.
                holder.getView(R.id.iv_img_bg).setVisibility(index[0] == holder.getPosition() || (entity != null && entity.getType().ordinal() == info.getType().ordinal()) ? View.VISIBLE : View.INVISIBLE);
                // The thumbnail is rendered on every bind using the composition and the template's
                // properties.
                Bitmap bitmap = BitmapRenderer.getInstance().render(getComposition(), info);
                ivImg.setImageBitmap(bitmap);
                holder.getConvertView().setOnClickListener(v -> {
                    // Tapping the cell that is already selected does nothing, so the current
                    // entity and its texts are kept.
                    if (index[0] == holder.getPosition()) {
                        return;
                    }
                    entity = new WatermarkingEntity();
                    // The template is copied into a fresh entity and then into editEntity, so
                    // neither edit changes the catalog item.
                    info.copyProperty(entity);
                    entity.copyProperty(editEntity);
                    entity.setValid(false);
                    ((EntityUpdateListener) editTarget).onEntityUpdated(entity);
                    index[0] = holder.getPosition();
                    // Rebinds every cell so the highlight moves to the new position, then loads
                    // the new entity's texts.
                    notifyDataSetChanged();
                    refreshTextList(entity);
                });
            }
        });
        LinearLayoutManager linearLayout=new LinearLayoutManager(getActivity());
        textsView.setLayoutManager(linearLayout);
        textsView.setAdapter(textAdapter = new RecyclerAdapter<String>(getActivity(), new ArrayList<>(), new int[]{R.layout.watermarking_text_item}) {
            @SuppressLint({"ClickableViewAccessibility", "NotifyDataSetChanged"})
            @Override
            protected void convert(ViewHolder holder, String text) {
                holder.setText(R.id.et_text, text);
                EditText lay_txt = holder.getView(R.id.et_text);
                // Row heights follow selectedIndex: with no selection every row is 40 dp,
                // otherwise only the selected row is.
                if (selectedIndex == -1) {
                    ViewGroup.LayoutParams layoutParams = holder.getConvertView().getLayoutParams();
                    layoutParams.height = DensityUtils.dpToPx(getActivity(), 40);
                    holder.getConvertView().setLayoutParams(layoutParams);
                } else {
                    ViewGroup.LayoutParams layoutParams = holder.getConvertView().getLayoutParams();
                    layoutParams.height = selectedIndex == holder.getPosition() ? DensityUtils.dpToPx(getActivity(), 40) : 0;
                    holder.getConvertView().setLayoutParams(layoutParams);
                }
                // Records which row was tapped so the keyboard callbacks can show only that row;
                // returning false lets the EditText handle the touch itself.
                lay_txt.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        selectedIndex = holder.getPosition();
                    }
                    return false;
                });
                // Recycled rows keep their old watcher in the view tag, so it is removed first;
                // otherwise one view would write edits through several watchers.
                Object oldWatcher = lay_txt.getTag(R.id.et_text);
                if (oldWatcher instanceof TextWatcher) {
                    lay_txt.removeTextChangedListener((TextWatcher) oldWatcher);
                }
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            String txt = s.toString();
                            boolean isChanged = false;
                            // Row 0 is the main text; row n is subtext n-1, edited on a copy of
                            // the list that is then set back on the entity.
                            if (holder.getPosition() == 0) {
                                if (!TextUtils.equals(txt, entity.getText())) {
                                    entity.setText(txt);
                                    isChanged = true;
                                }
                            } else {
                                List<String> subTexts = new ArrayList<>(entity.getSubTexts());
                                if (!TextUtils.equals(subTexts.get(holder.getPosition() - 1), txt)) {
                                    subTexts.set(holder.getPosition() - 1, txt);
                                    entity.setSubTexts(subTexts);
                                    isChanged = true;
                                }
                            }
                            // Only a real change pushes the texts into editEntity, clears the
                            // valid flag and schedules a re-render, so rebinding the same text
                            // triggers nothing.
                            if (isChanged) {
                                entity.updateTextAndSubText(editEntity);
                                entity.setValid(false);
                                scheduleTick(50);
                            }

                        } catch (Exception e) {
                            Logger.error(logTag, e);
                        }
                    }
                };
                lay_txt.addTextChangedListener(watcher);
                lay_txt.setTag(R.id.et_text, watcher);
                // Focus is cleared on every bind and given back only to the selected row, with the
                // cursor at the end of its text.
                lay_txt.clearFocus();
                if (selectedIndex != -1) {
                    if (selectedIndex == holder.getPosition()) {
                        lay_txt.requestFocus();
                        lay_txt.setSelection(lay_txt.getText().length());
                        lay_txt.setFocusableInTouchMode(true);
                    }
                }
            }
        });
    }

    private void onFunctionChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_normal) {
            itemsView.setVisibility(View.VISIBLE);
            textsView.setVisibility(View.GONE);
        } else {
            // The text page needs a chosen watermark; without one a toast asks the user to select
            // one first and the check returns to the template page.
            if (entity == null) {
                getActivity().showToast("请先选择水印");
                functionGroup.check(R.id.rb_normal);
                return;
            }
            itemsView.setVisibility(View.GONE);
            textsView.setVisibility(View.VISIBLE);
        }
    }

    private WatermarkingEntity editEntity = new WatermarkingEntity();
    private int parentHeight;

    // 键盘管理器
    private KeyboardHeightObserver selectionHelper;

    public WatermarkingListPanel(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> controller) {
        super(editorContext, parentLayout, controller);
        // Keyboard shown: the layout grows and rows are rebound so only the tapped row shows.
        // Keyboard hidden: the sizes return, selection is cleared and every row reappears.
        selectionHelper = new KeyboardHeightObserver(getActivity(), new KeyboardHeightObserver.KeyboardListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onKeyboardHidden() {
                adjustLayoutHeights(0);
                selectedIndex = -1;
                refreshTextList(entity);
            }

            @Override
            public void onKeyboardShown(int keyboardHeight) {
                adjustLayoutHeights(keyboardHeight);
                refreshTextList(entity);
            }
        });
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(selectionHelper.getLayoutListener());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshTextList(WatermarkingEntity info) {
        // A null entity leaves the list unchanged; otherwise the main text comes first, followed
        // by any subtexts.
        if (info == null) {
            return;
        }
        textList.clear();
        textList.add(info.getText());
        List<String> subTexts = info.getSubTexts();
        if (subTexts != null) {
            textList.addAll(subTexts);
        }
        textAdapter.setData(textList);
    }

    private void adjustLayoutHeights(int kbHeight) {
        if (textsView == null || contentView == null) {
            return;
        }
        // The list gets at least keyboard height plus 50 dp. The content grows to keyboard height
        // plus 90 dp, but never below parentHeight. With parentHeight 600, 1 dp = 3 px and a 800
        // px keyboard, the list is max(450, 950) = 950 and the content is 600 + 470 = 1070; with
        // no keyboard they return to 450 and 600.
        int textTop = DensityUtils.dpToPx(getActivity(), 50);
        ViewGroup.LayoutParams layoutParamsList = textsView.getLayoutParams();
        layoutParamsList.height = Math.max(parentHeight - textTop,
                kbHeight + DensityUtils.dpToPx(getActivity(), 50));
        textsView.setLayoutParams(layoutParamsList);
        int delta = kbHeight + textTop + DensityUtils.dpToPx(getActivity(), 40) - parentHeight;
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        int height = Math.max(parentHeight, layoutParams.height);
        layoutParams.height = Math.max(parentHeight, parentHeight + delta);
        contentView.setLayoutParams(layoutParams);
    }

    public void setupPanel(SelectedAsset selectedAsset, int mode) {
        super.showEditView(selectedAsset);
        // Removing before adding keeps exactly one copy of the listener the constructor
        // registered, even when the panel is set up again.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(selectionHelper.getLayoutListener());
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(selectionHelper.getLayoutListener());
        // One-shot listener that records the content height after the first layout; until then
        // parentHeight is 0.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                parentHeight = contentView.getHeight();
            }
        });
        this.mode = mode;
        functionGroup = contentView.findViewById(R.id.rg_function);
        itemsView = contentView.findViewById(R.id.rv_items);
        textsView = contentView.findViewById(R.id.rv_texts);
        // Must run after the views above are looked up, because it configures those RecyclerViews.
        setupLists();
        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                release();
            }

            @Override
            public void close() {
            }
        });
        // The listener is attached before the initial check so that check also sets which list is
        // visible.
        functionGroup.setOnCheckedChangeListener(this::onFunctionChanged);
        if (this.mode == 0) {
            functionGroup.check(R.id.rb_normal);
        } else {
            if (entity == null) {
                functionGroup.check(R.id.rb_normal);
            } else {
                functionGroup.check(R.id.rb_material);
            }
        }
        refreshTextList(entity);
    }

    public void showEntity(SelectedAsset selectedAsset, WatermarkingEntity entity, int mode) {
        this.entity = entity;
        if (entity != null) {
            // The incoming entity is copied into editEntity before setup, because setupPanel uses
            // entity to pick the start page and fill the text list.
            entity.copyProperty(editEntity);
        }
        setupPanel(selectedAsset, mode);
    }

    @Override
    public void release() {
        // The decor-view listener is removed first so keyboard events no longer reach the panel
        // once it is released.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(selectionHelper.getLayoutListener());
        super.release();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_func_watermarking;
    }

    /**
     * editTarget is cast to this type when a template is tapped, so whatever the panel is created
     * with must implement it.
     */
    public interface EntityUpdateListener extends EditorListener {
        void onEntityUpdated(WatermarkingEntity entity);
    }

}
