/*
 * Runs the text-entry panel of a timeline editor for the selected VideoTextEntity, made up of an
 * EditText, a strip of color swatches and a TextStyleHandler style board. showEditView binds the
 * views, creates the style panel, loads the entity's text and attaches a TextChangeWatcher. Each
 * edit updates currentText and schedules a debounced updateTextRunnable, which writes the text
 * into the entity, its pag text slots, the host listener and the timeline. If no entity is
 * selected, typing first creates one, styled and positioned like the latest updated entity.
 * SelectedAsset events rebind the field, a KeyboardHeightObserver resizes the board to the
 * keyboard height, and a popup applies the selected entity's style, position, animation, font size
 * or line wrapping to the other entities.
 */
package com.aldatro.video.ui.edit.handler;

import android.graphics.Color;
import android.util.Size;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.KeyboardHeightObserver;
import app.editor2.TextStyleUtil;
import app.popup.SameSetPopup;

import display.DensityUtils;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.BoardHiddenEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.RefreshRectPositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorSameSetModel;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.meicam.sdk.NvsVideoClip;

import log.Logger;

import editor.EditorContext;

import util.KeyboardUtils;
import util.MainHandler;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * T is the host listener type; editTarget is where this handler sends addEntity, updateEntity,
 * removeEntity and onEntityChanged calls.
 */
public class TextEditHandler<T extends TextEditHandler.TextEditListener> extends TimelineEditHandler<T> {
    private RelativeLayout contentLayout;
    private RelativeLayout colorsLayout;
    private TextChangeWatcher textWatcher;
    private EditText editText;
    /**
     * Mirrors the EditText content. It is set by showEditView, handleEvent and the watcher, and
     * read by the debounced update and by removeEmptyEntity.
     */
    private String currentText;
    private RelativeLayout boardLayout;
    private ImageView clearButton;
    /**
     * A pag text slot picked through setPagTextInfo. getEntityText prefers it over the entity's
     * own text, and showEditView clears it once it has loaded the text.
     */
    private VideoTextEntity.PagTextInfo selectedPagText;
    private final LinkedHashMap<VideoTextEntity, NvsVideoClip> entityClipMap = new LinkedHashMap<>();

    /**
     * Values used here: 3 means smaller padding (20 dp instead of 45), a smaller starting board
     * (180 dp instead of 240), no style binding and a forced keyboard. 2 hides the content row
     * when the entity has no text decorator.
     */
    private int mode = 1;
    /**
     * The style tab passed to bindWithType the next time showEditView runs.
     */
    private VEditorStyleSetHeaderModel.TextStyleType textStyleType = VEditorStyleSetHeaderModel.TextStyleType.Define;

    /**
     * Passed to the style panel as its preview flag when the panel is created.
     */
    public boolean keyboardOpen = false;
    private TextStyleHandler<TextStyleHandler.TextStyleListener> stylePanel;

    /**
     * Runs on confirm after the keyboard is hidden. The removal of an empty entity is posted, so
     * it runs after this callback.
     */
    public Runnable onConfirmed;

    private final SameSetPopup sameSetController;

    public TextEditHandler(EditorContext editorContext, RelativeLayout root, TimelinePresenter<T> presenter) {
        super(editorContext, root, presenter);
        // Registers the keyboard height listener. release and closeWithPreviewOff remove it, and
        // showEditView registers it again.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener.getLayoutListener());

        // Any model picked in the popup is routed to applySameSetModel.
        this.sameSetController = new SameSetPopup(this.getActivity(), this::applySameSetModel);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.input_text_layout;
    }

    /**
     * When the keyboard opens, the board is resized to the keyboard height so the style panel
     * later fills the same space. Closing the keyboard changes nothing.
     */
    private final KeyboardHeightObserver layoutListener = new KeyboardHeightObserver(getActivity(), new KeyboardHeightObserver.KeyboardListener() {
        @Override
        public void onKeyboardShown(int height) {
            adjustBoardHeight(height);
        }

        @Override
        public void onKeyboardHidden() {
        }
    });

    private void setupColorList(RecyclerView colorListView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorListView.setLayoutManager(layoutManager);

        // Inserting each color at index 0 reverses the order of CUSTOMCOLORLIST. For example, [a,
        // b, c] becomes [c, b, a].
        List<String> dataList = new ArrayList<>();
        for (int i = 0; i < VevEditBean.CUSTOMCOLORLIST.length; i++) {
            dataList.add(0, VevEditBean.CUSTOMCOLORLIST[i]);
        }

        RecyclerAdapter<String> adapter = new RecyclerAdapter<String>(getActivity(), dataList, new int[]{R.layout.color_pick_top_oral}) {
            // -1 means no swatch is highlighted. The value belongs to this adapter instance, so it
            // resets whenever showEditView builds a new adapter.
            private int selectedPosition = -1;

            @Override
            protected void bindData(final ViewHolder holder, String colorValue) {
                holder.setBackgroundColor(R.id.ll_color, Color.parseColor(colorValue));
                holder.setSelected(R.id.ll_color_bg, holder.getPosition() == selectedPosition);
                // The color string is kept on the item view so the click handler reads the value
                // of the view that was actually tapped.
                holder.getItemView().setTag(colorValue);
                holder.getItemView().setOnClickListener(view -> onColorClick(holder, view));
            }

            private void onColorClick(ViewHolder holder, View view) {
                try {
                    String colorValue = (String) view.getTag();
                    selectedPosition = holder.getPosition();

                    if (getSelectedText() == null) return;

                    // For a karaoke animation on the FontAnim tab, the color becomes the karaoke
                    // highlight, and a preview of the entity's time range is requested instead of
                    // a timeline refresh. In every other case the base text color changes.
                    if (stylePanel.getSelectedType() == VEditorStyleSetHeaderModel.TextStyleType.FontAnim && getSelectedText().animation != null && getSelectedText().animation.animationType == AnimType.karaoke.getId()) {
                        getSelectedText().animation.karaokeColor = colorValue;
                        getEventBus().post(new PreviewTimelineEvent(getSelectedText().getTimeRange().getStartTimeL(), getSelectedText().getTimeRange().getDurationL()));
                    } else {
                        getSelectedText().setColor(colorValue);
                        getTimelineController().refreshTimeline();
                    }

                    // Re-selecting the entity tells listeners it changed. handleEvent returns
                    // early here because the text is unchanged, and notifyDataSetChanged rebinds
                    // the swatches so the highlight moves.
                    getEventBus().post(new SelectedAsset(getSelectedText()));
                    notifyDataSetChanged();
                } catch (Exception e) {
                    Logger.error(logTag, e);
                }
            }
        };
        colorListView.setAdapter(adapter);
    }

    //将文字样式的改动同步回去
    public static void copyEntityStyle(VideoTextEntity target, VideoTextEntity source) {
        if (source == null || target == null) {
            return;
        }

        TextStyleUtil.copyTextStyle(target, source);
    }

    /**
     * Returns "" for a null entity so callers can compare text and take its length without null
     * checks. A set pag slot wins over the entity's own text.
     */
    private String getEntityText(VideoTextEntity entity) {
        if (entity == null) return "";
        if (selectedPagText != null) {
            return selectedPagText.text;
        }
        return entity.getText();
    }

    private boolean hasPagUri(VideoTextEntity entity) {
        return entity != null && entity.textDecorator != null && !TextUtils.isEmpty(entity.textDecorator.pagUri);
    }

    private boolean hasTextDecorator(VideoTextEntity entity) {
        return entity != null && entity.textDecorator != null;
    }

    private void moveCursorToEnd() {
        // Posted 100 ms after showEditView sets the text, so the selection is applied once the
        // view has settled.
        editText.setSelection(currentText.length()); // 将光标移至文字末尾
    }

    /**
     * Releases first, then removes the entity only when its text is blank after trimming and it
     * has no pag content. For example, "   " is removed but an empty pag entity is kept.
     */
    private void removeEmptyEntity() {
        release();

        //空内容的时候需要移除
        if (TextUtils.isEmpty(currentText.trim()) && editTarget != null && getSelectedText() != null && !getSelectedText().hasPag()) {
            editTarget.removeEntity(getSelectedText());
        }
    }

    private void onConfirmClick(View v) {
        KeyboardUtils.hideKeyboard(editText);
        // The zero delay defers the removal to a later main-loop pass, after this click and
        // onConfirmed have finished.
        MainHandler.getInstance().postOnMainDelayed(this::removeEmptyEntity, 0);
        if (onConfirmed != null) {
            onConfirmed.run();
        }
    }

    private void onEditTextClick(View view) {
        // Only the first tap on a non-focusable field makes it focusable and opens the keyboard;
        // later taps are not handled here.
        if (!editText.isFocusable() && !editText.isFocusableInTouchMode()) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            KeyboardUtils.showKeyboard(view);
        }
    }

    private void onClearClick(View view) {
        // The watcher sees this change, hides the clear button and schedules an update with empty
        // text.
        editText.setText("");
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(editText);
        // Pairs with the KeyBoardEvent(false) that showEditView posts.
        getEventBus().post(new KeyBoardEvent(true));
    }

    /**
     * height is in pixels. Example: mode 3, no decorator, keyboard 800 px at density 3 gives 800 +
     * 20 dp (60 px) = 860 px. An entity with a pagUri always adds 10 dp.
     */
    private void adjustBoardHeight(int height) {
        // unregisterBusListeners nulls the board, so keyboard callbacks that arrive later end
        // here.
        if (boardLayout == null) return;

        ViewGroup.LayoutParams params = boardLayout.getLayoutParams();
        float padding = mode == 3 ? 20 : 45;
        if (hasTextDecorator(getSelectedText())) {
            // With a decorator, the color row is shrunk to 12 dp. The cast requires the row's
            // parent to be a LinearLayout.
            LinearLayout.LayoutParams colorsParams = (LinearLayout.LayoutParams) colorsLayout.getLayoutParams();
            colorsParams.height = DensityUtils.dpToPx(getActivity(), 12);
            colorsLayout.setLayoutParams(colorsParams);
            if (hasPagUri(getSelectedText())) {
                params.height = height + DensityUtils.dpToPx(getActivity(), 10);
            } else {
                params.height = height + DensityUtils.dpToPx(getActivity(), padding);
            }
        } else {
            params.height = height + DensityUtils.dpToPx(getActivity(), padding);
        }

        boardLayout.setLayoutParams(params);
        // The style panel receives the same final height so its content matches the board.
        stylePanel.setContainerHeight(params.height);
    }

    private void updateContentVisibility() {
        // With a decorator, the color row is INVISIBLE so it keeps its space, and the board is
        // hidden when the entity has a pagUri. Mode 2 without a decorator removes the content row
        // completely.
        if (hasTextDecorator(getSelectedText())) {
            contentLayout.setVisibility(View.VISIBLE);
            colorsLayout.setVisibility(View.INVISIBLE);
            if (hasPagUri(getSelectedText())) {
                boardLayout.setVisibility(View.INVISIBLE);
            } else {
                boardLayout.setVisibility(View.VISIBLE);
            }
        } else if (mode == 2) {
            contentLayout.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    public void closeInput() {
        KeyboardUtils.hideKeyboard(editText);
        release();
    }

    public void hideColors() {
        colorsLayout.setVisibility(View.GONE);
    }

    public void resetStylePanel() {
        stylePanel.markSortChanged();
    }

    @Override
    protected void closeWithPreviewOff(EditCallback runnable) {
        // The keyboard is hidden before the base close runs, and the layout listener is detached
        // afterwards.
        hideKeyboard();
        super.closeWithPreviewOff(runnable);
        if (layoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener.getLayoutListener());
        }
    }

    public void setPagTextInfo(VideoTextEntity.PagTextInfo textInfo) {
        this.selectedPagText = textInfo;
        // If a watcher is attached, this setText goes through it and schedules a text update.
        if (editText != null && textInfo != null) {
            editText.setText(textInfo.text);
        }
    }

    @Override
    public void release() {
        // The style panel is released, then the keyboard listener is detached, and finally the
        // base class is released.
        if (stylePanel != null) {
            stylePanel.release();
        }

        if (layoutListener != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener.getLayoutListener());
        }
        super.release();
    }

    public void setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType textStyleType) {
        // Stored for the next showEditView and forwarded now if a panel exists.
        this.textStyleType = textStyleType;
        if (stylePanel != null) {
            stylePanel.setSelectedType(textStyleType);
        }
    }

    public void setMode(int mode) {
        // Read by showEditView, adjustBoardHeight and updateContentVisibility, so a new mode takes
        // effect on their next call.
        this.mode = mode;
    }

    public void setKeyboardOpen(boolean keyboardOpen) {
        this.keyboardOpen = keyboardOpen;
    }

    /**
     * 设置可用样式
     */
    public void setAvailableStyles(List<VEditorStyleSetHeaderModel.TextStyleType> styleTypes) {
        // Requires the style panel that showEditView creates; there is no null check.
        stylePanel.replaceStyleTypes(styleTypes);
    }

    @Override
    public void unregisterBusListeners() {
        super.unregisterBusListeners();
        if (stylePanel != null) {
            stylePanel.unregisterBusListeners();
        }

        // Clears the entity-to-clip map and drops the board reference after the base and style
        // panel listeners are unregistered.
        if (entityClipMap != null) {
            entityClipMap.clear();
        }
        this.boardLayout = null;
    }

    @Override
    protected void closeWithCallback(EditCallback runnable, boolean preview) {
        hideKeyboard();
        super.closeWithCallback(runnable, preview);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            VideoTextEntity entity = ((SelectedAsset) event).entity;
            // Deselection closes the keyboard and releases the panel.
            if (entity == null) {
                hideKeyboard();
                release();
            } else {
                String text = getEntityText(entity);
                // Skips the rebind when the text already matches. This covers the SelectedAsset
                // events this handler posts itself, and avoids moving the cursor while the user
                // types.
                if (text.equals(currentText)) {
                    return;
                }

                if (editText != null) {
                    currentText = text;
                    // The watcher is detached before the programmatic setText, so loading another
                    // entity's text does not schedule an update or create an entity; a fresh
                    // watcher is attached afterwards.
                    if (textWatcher != null) {
                        editText.removeTextChangedListener(textWatcher);
                    }

                    textWatcher = new TextChangeWatcher();
                    editText.setText(currentText);
                    editText.addTextChangedListener(textWatcher);

                    // 将光标移至文字末尾
                    editText.setSelection(currentText.length());
                }
            }
        } else if (event instanceof BoardHiddenEvent) {
            // The board was hidden elsewhere, so the panel is released.
            release();
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // Removing before adding leaves a single registration even if the listener is already
        // attached.
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener.getLayoutListener());
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener.getLayoutListener());
        getEventBus().post(new KeyBoardEvent(false));

        boardLayout = contentView.findViewById(R.id.ll_board);
        editText = contentView.findViewById(R.id.et_content);
        clearButton = contentView.findViewById(R.id.iv_del);
        contentView.findViewById(R.id.iv_ok).setOnClickListener(this::onConfirmClick);
        clearButton.setVisibility(View.GONE);
        // A new style panel is built on every showing. Its finishEditing releases this handler,
        // and it reads text through the same EditText.
        stylePanel = new TextStyleHandler<>(editorContext, boardLayout, createEditCallback(new TextStyleHandler.TextStyleListener() {
            @Override
            public void finishEditing() {
                TextEditHandler.this.release();
            }

            @Override
            public EditText getEditText() {
                return editText;
            }
        }));
        stylePanel.setPreview(keyboardOpen);
        stylePanel.setContentView(boardLayout);

        // Mode 3 opens for typing only, so no style tab is bound.
        if (mode != 3) {
            stylePanel.bindWithType(getSelected(), textStyleType);
        }
        currentText = getEntityText(getSelectedText());
        editText.setText(currentText);
        // The cursor move is posted only for non-empty text.
        if (!TextUtils.isEmpty(currentText)) {
            MainHandler.getInstance().postOnMainDelayed(this::moveCursorToEnd, 100);
        }
        editText.setOnClickListener(this::onEditTextClick);
        textWatcher = new TextChangeWatcher();
        editText.addTextChangedListener(textWatcher);

        clearButton.setOnClickListener(this::onClearClick);

        // The color row and content row are looked up before adjustBoardHeight and
        // updateContentVisibility, which both use them.
        colorsLayout = contentView.findViewById(R.id.rl_colors);

        contentLayout = contentView.findViewById(R.id.rl_et_content);

        RecyclerView colorListView = contentView.findViewById(R.id.rv_colors);
        setupColorList(colorListView);

        if (boardLayout != null) {
            // Hidden when a decorator exists. updateContentVisibility, called just below, shows it
            // again unless the entity has a pagUri.
            boardLayout.setVisibility(getSelectedText() != null && getSelectedText().textDecorator != null ? View.INVISIBLE : View.VISIBLE);
        }
        // Starting height before the keyboard reports its real height: 180 dp in mode 3, otherwise
        // 240 dp, plus the mode's padding.
        adjustBoardHeight(DensityUtils.dpToPx(getActivity(), mode == 3 ? 180 : 240));

        updateContentVisibility();

        // The style panel shows its own OK button only when the content row, which holds the
        // confirm button, is not visible.
        stylePanel.setOkVisible(contentLayout.getVisibility() != View.VISIBLE);

        if (!TextUtils.isEmpty(editText.getText().toString())) {
            editText.setSelection(editText.getText().toString().length());
        }

        if (hasTextDecorator(getSelectedText())) {
            //花字进来的时候看看能否直接弹出键盘
            boardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout pass, so the keyboard is
                    // requested only once, after the board has been laid out. Mode 3 registers a
                    // second listener of the same kind.
                    boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    KeyboardUtils.showKeyboard(editText);
                }
            });
        }

        if (mode == 3) {
            boardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    KeyboardUtils.showKeyboard(editText);
                }
            });
        }
        // The pag slot has already been read into currentText.
        selectedPagText = null;
    }

    private class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // 在文本改变之前调用，此处不处理此事件
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 在文本改变时调用，此处不处理此事件
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 在文本改变之后调用
            try {
                currentText = s.toString();
                // The clear button shows only while there is text.
                if (TextUtils.isEmpty(currentText)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

                // Typing with nothing selected creates a new entity and selects it in the editor
                // context.
                if (getSelectedText() == null) {
                    editorContext.setSelectedAsset(new SelectedAsset(new VideoTextEntity()));
                    VideoTextEntity entity = getSelectedText();
                    entity.setText(currentText);
                    // The new entity copies the style and position of the most recently updated
                    // entity, if there is one.
                    VideoTextEntity lastText = getTimelineController().composition.getLatestUpdateVideoTextEntity();
                    copyEntityStyle(entity, lastText);
                    if (lastText != null) {
                        entity.setPosition(lastText.copyPosition());
                    }
                    // Position is normalized to 0 to 1 on both axes. A copied point outside that
                    // range, for example x = 1.2, is reset to the center (0.5, 0.5).
                    if (entity.getPosition().x < 0 || entity.getPosition().x > 1 || entity.getPosition().y < 0 || entity.getPosition().y > 1) {
                        entity.setPosition(new Point(0.5, 0.5));
                    }
                    entity.setTextAlpha(1F);
                    // A visible stroke is made fully opaque; a stroke with zero alpha stays
                    // absent.
                    if (entity.getStrokeAlpha() > 0f) {
                        entity.setStrokeAlpha(1F);
                    }

                    // 3,000,000 µs, so the text lasts 3 seconds starting at the current playhead.
                    entity.setTimeRange(TimeRange.fromMicrosecond(getCurrentTime(), 3000000L));

                    if (editTarget != null) {
                        editTarget.updateEntity(entity);
                        editTarget.addEntity(entity);
                    }

                    TextEditHandler.this.reportEdit("添加字幕");

                    // On a cover, the text spans the whole timeline from 0 and goes to the cover
                    // track.
                    if (getComposition().isCover) {
                        entity.setTimeRange(new TimeRange(0.0, getTimelineController().getTimelineDurationSeconds()));
                        getTimelineController().addCoverTextEntity(entity);
                    } else {
                        getTimelineController().addVideoTextEntity(entity);
                    }
                    // getEntityText normally equals currentText here, so handleEvent does not
                    // rebind the field.
                    getEventBus().post(new SelectedAsset(entity));
                }

                // Debounce: each change cancels the pending update and reschedules it 30 ms later,
                // so a burst of typing produces one update once typing pauses.
                MainHandler.getInstance().removeCallbacks(updateTextRunnable);
                MainHandler.getInstance().postOnMainDelayed(updateTextRunnable, 30);
            } catch (Exception e) {
                Logger.error(logTag, e);
            }
        }
    }

    private final Runnable updateTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                //更新当前实体的文字内容
                getSelectedText().setText(currentText);
                if (getSelectedText().textDecorator != null && getSelectedText().textDecorator.pagCustomTexts != null) {
                    // The selected pag slot gets the text only if it belongs to this entity's
                    // decorator.
                    if (selectedPagText != null && getSelectedText().textDecorator.pagCustomTexts.contains(selectedPagText)) {
                        selectedPagText.text = currentText;
                    }

                    // With pagReplaceAll set, or only one slot, every slot receives the same text.
                    // With two slots and pagReplaceAll false, only the selected slot changes.
                    if (getSelectedText().textDecorator.pagReplaceAll || getSelectedText().textDecorator.pagCustomTexts.size() == 1) { //如果是pag文字，且是全部转换的话，所有文字采用相同的文本
                        for (VideoTextEntity.PagTextInfo pagTextInfo : getSelectedText().textDecorator.pagCustomTexts) {
                            pagTextInfo.text = currentText;
                        }
                    }
                }

                // The host is notified first, then the timeline re-renders the entity.
                editTarget.updateEntity(getSelectedText());
                getTimelineController().updateTextEntity(getSelectedText(), true);

                //更新在预览框上面的坐标
                getEventBus().post(new RefreshRectPositionEvent());
            } catch (Exception e) {
                Logger.error(logTag, e);
            }
        }
    };

    /**
     * Hosts implement the callbacks they need; the others do nothing.
     */
    public interface TextEditListener extends TextEntityListener {
        @Override
        default void onEntityChanged(VideoTextEntity entity) {
        }

        /**
         * Defaults let hosts override only the callbacks they use.
         */
        default void removeEntity(VideoTextEntity entity) {
        }

        default void updateEntity(VideoTextEntity entity) {
        }

        default void addEntity(VideoTextEntity entity) {
        }
    }

    /**
     * onDone runs exactly once: right away for a null anchor or an empty list, otherwise on the
     * main thread after the background copy.
     */
    private void unifyAllStyles(final VideoTextEntity anchor, final Runnable onDone) {
        if (anchor == null) {
            onDone.run();
            return;
        }
        // The list is copied on the calling thread, so the background loop iterates a fixed copy
        // of the list.
        final List<VideoTextEntity> entities = new ArrayList<>(getComposition().videoTextEntities);
        if (entities.isEmpty()) {
            onDone.run();
            return;
        }
        reportEdit("统一所有的样式");
        MainHandler.getInstance().runInBackground(() -> {
            for (final VideoTextEntity item : entities) {
                if (item == anchor) {
                    continue;
                }
                // Entities with custom pag texts keep their own style.
                if (item.textDecorator != null && (item.textDecorator.pagCustomTexts != null && item.textDecorator.pagCustomTexts.size() > 0)) {
                    continue;
                }
                // Skips an entity whose isLanguageTrans flag differs from the anchor's. For
                // example, a translated anchor only restyles other translated entities.
                if ((anchor.isLanguageTrans && !item.isLanguageTrans) || (!anchor.isLanguageTrans && item.isLanguageTrans)) {
                    continue;
                }
                TextStyleUtil.copyTextStyle(item, anchor);
            }
            MainHandler.getInstance().postOnMain(() -> {
                resetEditor();
                if (editTarget != null) {
                    ((TextEntityListener) editTarget).onEntityChanged(anchor);
                }
                onDone.run();
            });
        });
    }

    /**
     * Runs synchronously on the caller's thread. Unlike the other sync actions, it does not filter
     * on isLanguageTrans.
     */
    private void syncAnimations(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> entities = new ArrayList<>(getComposition().videoTextEntities);
        if (entities.isEmpty()) {
            return;
        }
        reportEdit("动画一致");
        for (final VideoTextEntity item : entities) {
            if (item == anchor) {
                continue;
            }
            if (anchor.animation == null) {
                // If the anchor has no animation, every other entity's animation is cleared too.
                item.setAnimation(null);
                getTimelineController().updateTextEntity(item, true);
                continue;
            }
            // Each entity gets its own copy, so editing one animation later does not change the
            // others.
            item.animation = anchor.animation.copy();
            getTimelineController().updateTextEntity(item, true);
        }
    }

    private void syncFontSizes(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> textList = new ArrayList<>(getComposition().videoTextEntities);
        if (textList.isEmpty()) {
            return;
        }
        reportEdit("文字大小一致");
        for (final VideoTextEntity item : textList) {
            if (item == anchor) {
                continue;
            }
            if ((anchor.isLanguageTrans && !item.isLanguageTrans) || (!anchor.isLanguageTrans && item.isLanguageTrans)) {
                continue;
            }
            // Size is copied as a percentage, so it scales with each render size.
            item.setFontSizeInPercent(anchor.getFontSizeInPercent());
            getTimelineController().updateTextEntity(item, true);
        }
    }

    private void alignVertically(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> textList = new ArrayList<>(getComposition().videoTextEntities);
        if (textList.isEmpty()) {
            return;
        }
        reportEdit("上下位置对齐");
        for (final VideoTextEntity element : textList) {
            if (element == anchor) {
                continue;
            }
            if ((anchor.isLanguageTrans && !element.isLanguageTrans) || (!anchor.isLanguageTrans && element.isLanguageTrans)) {
                continue;
            }
            // Copies both x and y, so matching entities move to the anchor's exact point; a new
            // Point is used for each of them.
            element.setPosition(new Point(anchor.getPosition().x, anchor.getPosition().y));
            getTimelineController().updateTextEntity(element, true);
        }
    }

    private void alignToParentHorizontally(final VideoTextEntity entity) {
        if (entity == null) {
            return;
        }
        reportEdit("水平位置对齐");
        // x = 0.5 centers the entity horizontally; y is kept and rotation is reset to 0.
        entity.setPosition(new Point(0.5, entity.getPosition().y));
        entity.setAngle(0.0F);
        getTimelineController().updateTextEntity(entity, true);
        this.getEventBus().post(new SelectedAsset(this.getSelectedText()));
    }


    private void autoLineBreak(final List<VideoTextEntity> list, final Runnable onDone) {
        // An empty list still calls onDone, so the waiting indicator is dismissed.
        if (list.isEmpty()) {
            onDone.run();
            return;
        }
        reportEdit("自动换行");
        MainHandler.getInstance().runInBackground(() -> {
            // The video size is read on the background thread and used as the wrapping bounds for
            // every entity.
            final Size wh = getTimelineController().getVideoSize();
            for (final VideoTextEntity t : list) {
                TextStyleUtil.wrapText(getEditorDirectory(), t, getActivity(), wh);
            }
            MainHandler.getInstance().postOnMain(() -> {
                // The editor is reset on the main thread, and re-selecting the current entity
                // refreshes the views bound to it.
                resetEditor();
                this.getEventBus().post(new SelectedAsset(this.getSelectedText()));
                onDone.run();
            });
        });
    }

    private void applySameSetModel(final VEditorSameSetModel model) {
        final VideoTextEntity selectedEntityText = this.getSelectedText();
        // With no model or no selection nothing happens, and no loading indicator is shown.
        if (model != null && selectedEntityText != null) {
            showWaitingAsync(TimelineEditHandler.LoadingType.Style_Text);
            // The action starts 500 ms after the loading indicator is shown. Synchronous cases
            // dismiss it right away, and background cases pass the dismissal to onDone.
            MainHandler.getInstance().postOnMainDelayed(() -> {
                switch (model.model) {
                    case AllSameWithMe:
                        unifyAllStyles(selectedEntityText, this::dismissWaitingAsync);
                        break;
                    case AlignWithMe:
                        alignVertically(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AlignHParent:
                        alignToParentHorizontally(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AnimWithMe:
                        syncAnimations(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case FontSizeWithMe:
                        syncFontSizes(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AutoLineAll: {
                        // Passes a copy of the composition's list.
                        autoLineBreak(new ArrayList<>(this.getComposition().videoTextEntities), this::dismissWaitingAsync);
                        break;
                    }
                    case AutoLine: {
                        // Wraps only the selected entity, through the same path used for all
                        // entities.
                        final List<VideoTextEntity> list = new ArrayList<>();
                        list.add(selectedEntityText);
                        autoLineBreak(list, this::dismissWaitingAsync);
                        break;
                    }
                    default:
                        this.dismissWaitingAsync();
                        break;
                }
            }, 500);
        }
    }

    public void showSameSetPanel() {
        if (this.sameSetController != null) {
            // Shows the popup anchored at the bottom, then loads its models.
            this.sameSetController.showAtBottom(R.layout.activity_veditor);
        }
        this.sameSetController.loadModels();
    }

    public interface TextEntityListener extends EditorListener {

        /**
         * Receives the anchor entity after unifyAllStyles has restyled the others.
         */
        void onEntityChanged(final VideoTextEntity entity);

    }
}
