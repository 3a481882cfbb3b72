/*
 * Manages the emphasis list of one text entity. showEditView loads candidate tokens into a
 * vertical list: one per character, replaced or extended by the entity's saved tokens. Tapping a
 * row opens a separate TextEditHandler on a throwaway entity styled like that token, and handEvent
 * writes styles from EmphasizeTextEvent posts back into the token being edited. Long-press deletes
 * a row and reset clears styles. The custom button opens EmphasizeSelectionHandler, whose result
 * AddTokenListener inserts through the shared tokens list and tokenAdapter. applyTokens saves
 * changed, non-empty tokens into the entity and pushes them to the timeline.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.util.Range;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.EmphasizeTextChangedEvent;
import com.aldatro.video.model.EmphasizeTextEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.popup.EmphasizePopup;
import editor.EditorContext;
import util.ColorUtils;
import timeline.TimelinePresenter;

public class EmphasizeTextHandler<T> extends BaseTimelineItemHandler<T> {

    private RecyclerView recyclerView;
    private TextView resetButton;
    private TextView customButton;

    /**
     * Package-private so AddTokenListener can insert into tokens and refresh this adapter.
     */
    RecyclerAdapter<VideoTextEntity.StringToken> tokenAdapter;
    private EmphasizeSelectionHandler<EmphasizeSelectionHandler.SelectionListener> selectionPanel;
    private TextEditHandler<TextEditHandler.TextEditListener> styleEditor;
    private EmphasizePopup deleteDialog;

    /**
     * Token whose style the style editor is changing; handEvent writes into it and ignores events
     * while it is null.
     */
    private VideoTextEntity.StringToken editingToken;
    /**
     * Row chosen by the last long press, removed if the delete popup is confirmed.
     */
    private VideoTextEntity.StringToken pendingDeleteToken;
    private VideoTextEntity entity;
    private VideoTextEntity editEntity;
    private SelectedAsset selectedAsset;
    private EditorContext styleEditorContext;

    List<VideoTextEntity.StringToken> tokens = new ArrayList<>();
    /**
     * Entity font size captured in startEditing; handEvent uses it to turn an absolute size back
     * into the token's fontScale.
     */
    private float baseFontSize = 1f;

    /**
     * Runs on the activity handler. applyTokens cancels any pending run before posting a new one
     * 20ms out, so a burst of changes yields a single EmphasizeTextChangedEvent.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            getEventBus().post(new EmphasizeTextChangedEvent(getSelected()));
        }
    };

    public EmphasizeTextHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> presenter) {
        super(editorContext, parentLayout, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.emphasize_text_layout;
    }

    private void initViews() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_texts_info);
        customButton = (TextView) contentView.findViewById(R.id.iv_custom);
        resetButton = (TextView) contentView.findViewById(R.id.iv_reset);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void bindClickListeners() {
        resetButton.setOnClickListener(this::onResetClicked);
        customButton.setOnClickListener(this::onCustomClicked);
    }

    /**
     * The adapter is given the current tokens list, so loadTokens must run first; later
     * replacements of tokens reach the adapter only through setData.
     */
    private void setupTokenList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        tokenAdapter = new RecyclerAdapter<VideoTextEntity.StringToken>(
                getActivity(),
                tokens,
                new int[]{R.layout.item_emphasize_text_layout}
        ) {
            private void onItemClicked(VideoTextEntity.StringToken item, View view) {
                startEditing(item);
            }

            @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
            @Override
            protected void convert(ViewHolder holder, VideoTextEntity.StringToken item) {
                TextView textView = (TextView) holder.getView(R.id.tv_text);
                textView.setText(item.text.replace("/n", ""));
                String textColor = item.color;
                String textBgColor = item.textBackgroundColor;
                // A null color falls back to white, as does an empty one; a null or empty
                // background is drawn fully transparent.
                if (textColor == null) textColor = "#ffffff";
                if (!textColor.isEmpty()) {
                    textView.setTextColor(ColorUtils.parseColor(textColor));
                } else {
                    textView.setTextColor(ColorUtils.parseColor("#ffffff"));
                }
                if (textBgColor == null || textBgColor.isEmpty()) {
                    textView.setBackgroundColor(ColorUtils.parseColor("#00000000"));
                } else {
                    textView.setBackgroundColor(ColorUtils.parseColor(textBgColor));
                }
                LinearLayout container = (LinearLayout) holder.getView(R.id.ll_mainContainer);
                container.setOnClickListener(v -> onItemClicked(item, v));
                container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        pendingDeleteToken = item;
                        showDeleteDialog();
                        return true;
                    }
                });
            }
        };
        recyclerView.setAdapter(tokenAdapter);
    }

    /**
     * Each token's style is reset in place. applyTokens then stores only the tokens that still
     * report a change, and the list is redrawn with the same objects.
     */
    private void onResetClicked(View v) {
        for (VideoTextEntity.StringToken token : tokens) {
            token.reset();
        }
        applyTokens(true);
        tokenAdapter.notifyDataSetChanged();
    }

    /**
     * A new selection panel is built per tap. It is created with an AddTokenListener bound to this
     * handler, which puts the chosen range at the top of this list.
     */
    private void onCustomClicked(View v) {
        selectionPanel = new EmphasizeSelectionHandler<>(
                editorContext,
                parentLayout,
                createEditCallback(new AddTokenListener(this))
        );
        selectionPanel.showEditView(getSelected());
    }

    /**
     * Builds a new list with editingToken first and every other token in its prior order, dropping
     * entries equal to it; callers must pass the new list to the adapter.
     */
    private void moveEditingTokenToFront() {
        if (editingToken == null) {
            return;
        }
        List<VideoTextEntity.StringToken> updatedTokens = new ArrayList<>();
        updatedTokens.add(editingToken);
        for (VideoTextEntity.StringToken token : tokens) {
            if (Objects.equals(token, editingToken)) {
                continue;
            }
            updatedTokens.add(token);
        }
        tokens = updatedTokens;
    }

    /**
     * Each per-character token is replaced by the first saved token that StringToken.isEqual
     * matches. Saved tokens still absent are prepended when their range ends within the text and
     * their text matches that slice, so each lands ahead of those added before it. For text
     * "hello", a saved "ell" with range [1,4) passes, while one whose range ends past the text
     * length is dropped.
     */
    private void loadTokens() {
        List<VideoTextEntity.StringToken> updatedTokens = new ArrayList<>();
        for (VideoTextEntity.StringToken token : splitIntoTokens(entity.getText())) {
            VideoTextEntity.StringToken matchedAssetToken = null;
            for (VideoTextEntity.StringToken assetToken : entity.getTokens()) {
                if (VideoTextEntity.StringToken.isEqual(token, assetToken)) {
                    matchedAssetToken = assetToken;
                    break;
                }
            }
            if (matchedAssetToken != null) {
                updatedTokens.add(matchedAssetToken);
            } else {
                updatedTokens.add(token);
            }
        }
        for (VideoTextEntity.StringToken stringToken : entity.getTokens()) {
            Range<Integer> range = stringToken.getRange();
            if (!updatedTokens.contains(stringToken) &&
                    range.getUpper() <= entity.getText().length() &&
                    entity.getText().substring(range.getLower(), range.getUpper()).equals(stringToken.text)) {
                updatedTokens.add(0, stringToken);
            }
        }
        tokens = updatedTokens;
    }

    /**
     * Only tokens reporting isChanged() with a range longer than zero are saved, so unstyled
     * per-character tokens never reach the entity. The entity's tokens are set before
     * updateResetButton, which reads them. With updateIsDraft false no edit is reported, but the
     * entity, timeline and change event are still updated.
     */
    private void applyTokens(boolean updateIsDraft) {
        List<VideoTextEntity.StringToken> updatedTokens = new ArrayList<>();
        for (VideoTextEntity.StringToken token : tokens) {
            Range<Integer> range = token.getRange();
            if (!token.isChanged() || range.getUpper() - range.getLower() <= 0) {
                continue;
            }
            updatedTokens.add(token);
        }
        if (updateIsDraft) {
            reportEdit("标重点");
        }
        entity.setTokens(updatedTokens);
        updateResetButton();
        getActivity().handler.removeCallbacks(refreshTask);
        getActivity().handler.postDelayed(refreshTask, 20);
        getTimelineController().updateTextEntity(entity, true);
    }

    /**
     * The popup's onCameraClick is the confirm action. It rebuilds the list without
     * pendingDeleteToken, hands the new list to the adapter and saves with an edit report.
     */
    private void showDeleteDialog() {
        deleteDialog = new EmphasizePopup(getActivity(), new EmphasizePopup.EmphasizeListener() {
            @Override
            public void onCameraClick() {
                if (pendingDeleteToken == null) {
                    return;
                }
                List<VideoTextEntity.StringToken> updatedTokens = new ArrayList<>();
                for (VideoTextEntity.StringToken token : tokens) {
                    if (Objects.equals(token, pendingDeleteToken)) {
                        continue;
                    }
                    updatedTokens.add(token);
                }
                tokens = updatedTokens;
                tokenAdapter.setData(tokens);
                applyTokens(true);
            }
        });
        deleteDialog.showAtBottom(R.layout.fragment_music_layout);
    }

    /**
     * Builds a detached entity holding only the token's text, taking each style field from the
     * token when set and from the whole entity otherwise. Font size is the entity's percent times
     * fontScale, e.g. 5 × 1.2 = 6. The style editor gets its own EditorContext carrying the
     * current state. Its listener callbacks do nothing, so the token changes only through
     * handEvent.
     */
    private void startEditing(VideoTextEntity.StringToken item) {
        editingToken = item;
        VideoTextEntity styleEntity = new VideoTextEntity();
        editEntity = styleEntity;
        styleEntity.setTimeRange(TimeRange.fromMicrosecond(0, 0));
        styleEntity.setText(item.text);
        float fontSize = baseFontSize = entity.getFontSizeInPercent();
        styleEntity.setFontSizeInPercent(fontSize * item.fontScale);
        styleEntity.setColor(item.color == null ? entity.getColor() : item.color);
        styleEntity.setBackgroundColor(item.textBackgroundColor == null ? entity.getBackgroundColor() : item.textBackgroundColor);
        styleEntity.setStrokeWidth(item.stroke != null ? item.stroke.strokeWidth : entity.getStrokeWidth());
        styleEntity.setStrokeColor(item.stroke != null ? item.stroke.strokeColor : entity.getStrokeColor());
        styleEntity.setStrokeAlpha(item.stroke != null ? item.stroke.alpha : entity.getStrokeAlpha());
        styleEntity.setItalic(item.isItalic);
        EditorContext copiedContext = new EditorContext(editorContext.getContext());
        styleEditorContext = copiedContext;
        copiedContext.setState(editorContext.getState());
        styleEditor = new TextEditHandler<>(
                styleEditorContext,
                parentLayout,
                createEditCallback(new TextEditHandler.TextEditListener() {
                    @Override
                    public void onEntityChanged(VideoTextEntity entity) {
                    }

                    @Override
                    public void updateEntity(VideoTextEntity entity) {
                    }

                    @Override
                    public void addEntity(VideoTextEntity entity) {
                    }
                })
        );
        selectedAsset = new SelectedAsset();
        selectedAsset.entity = styleEntity;
        styleEditor.setMode(2);
        styleEditor.setKeyboardOpen(true);
        styleEditor.setTextStyleType(VEditorStyleSetHeaderModel.TextStyleType.Define);
        styleEditor.showEditView(selectedAsset);
        List<VEditorStyleSetHeaderModel.TextStyleType> availableStyleTypes = new ArrayList<>();
        availableStyleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.Define);
        availableStyleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontSize);
        availableStyleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.FontColor);
        availableStyleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.BorderColor);
        availableStyleTypes.add(VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor);
        styleEditor.setAvailableStyles(availableStyleTypes);
        styleEditor.resetStylePanel();
    }

    /**
     * One single-character token per character (code point) of the text. Whitespace is skipped but still counted, so
     * ranges index the original text: "a b" gives "a" [0,1) and "b" [2,3).
     */
    private List<VideoTextEntity.StringToken> splitIntoTokens(String text) {
        List<VideoTextEntity.StringToken> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        char[] characters = text.toCharArray();
        for (int index = 0; index < characters.length; index += Character.charCount(Character.codePointAt(characters, index))) {
            String character = new String(characters, index, Character.charCount(Character.codePointAt(characters, index))).trim();
            if (character.isEmpty()) {
                continue;
            }
            result.add(new VideoTextEntity.StringToken(
                    character,
                    new Range<>(index, character.length() + index)
            ));
        }
        return result;
    }

    /**
     * Reset is enabled only while the entity holds saved tokens; when disabled it is drawn at half
     * opacity.
     */
    private void updateResetButton() {
        resetButton.setEnabled(!entity.getTokens().isEmpty());
        resetButton.setAlpha(resetButton.isEnabled() ? 1f : 0.5f);
    }

    /**
     * Other BaseEvent types, a null entity or no token being edited return without change. Font
     * size is stored as a ratio to baseFontSize, so 7.5 against 5 gives fontScale 1.5, and a fresh
     * Stroke replaces the token's stroke.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handEvent(BaseEvent event) {
        if (!(event instanceof EmphasizeTextEvent)) {
            return;
        }

        EmphasizeTextEvent mEvent = (EmphasizeTextEvent) event;
        VideoTextEntity textEntity = mEvent.textEntity;
        if (textEntity == null || editingToken == null) {
            return;
        }
        editingToken.fontScale = textEntity.getFontSizeInPercent() / baseFontSize;
        editingToken.color = textEntity.getColor();
        editingToken.textBackgroundColor = textEntity.getBackgroundColor();
        VideoTextEntity.StringToken.Stroke newStroke = new VideoTextEntity.StringToken.Stroke();
        newStroke.strokeColor = textEntity.getStrokeColor().isEmpty() ? "" : textEntity.getStrokeColor();
        newStroke.strokeWidth = textEntity.getStrokeWidth();
        newStroke.alpha = textEntity.getStrokeAlpha();
        editingToken.stroke = newStroke;
        editingToken.isItalic = textEntity.isItalic();
        // The edited token moves to the top, and the adapter gets the new list and scrolls there.
        // The event's cache flag decides whether applyTokens reports an edit.
        moveEditingTokenToFront();
        tokenAdapter.setData(tokens);
        recyclerView.smoothScrollToPosition(0);

        applyTokens(mEvent.cache);
    }

    /**
     * Views are bound before the null check, so with no entity the list stays without an adapter
     * and the buttons without listeners. Tokens are loaded before the adapter is built because
     * setupTokenList wraps the tokens list as it stands.
     */
    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        initViews();
        entity = selectedAsset.entity;
        if (entity == null) {
            return;
        }
        loadTokens();
        bindClickListeners();
        setupTokenList();
        updateResetButton();
    }
}
