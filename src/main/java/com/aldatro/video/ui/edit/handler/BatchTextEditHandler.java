/*
 * Edits the composition's auto-recognised captions as a list. It builds EditItem rows from the
 * entities flagged isAutoReg, adds silent placeholder rows for the gaps, and lets the user edit,
 * split, merge, delete or preview rows. Edits only change the EditItem copies and the
 * addedItems/removedItems queues. They reach the timeline when the finish button closes the editor
 * through closeWithCallback, which runs applyChanges first. Other close paths go through
 * closeWithPreviewOff, which asks for confirmation when hasChanges finds differences. showEditView
 * must run first, because it fills contentView, finds the views, wires the listeners and builds
 * the adapter. A keyboard-height observer on the decor view shows or hides the edit panel until
 * release removes it.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.TemplateEditor;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.PauseEvent;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.view.ItemView;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.editor2.KeyboardHeightObserver;

import log.Logger;

import util.ClickDebounceUtil;
import util.KeyboardUtils;
import util.MainHandler;

import app.popup.TipsPopup;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import editor.EditorContext;

import display.DensityUtils;

public class BatchTextEditHandler<T extends BatchTextEditHandler.EditHost> extends BaseTimelineItemHandler<T> implements View.OnClickListener {

    static final String TAG = BatchTextEditHandler.class.getSimpleName();

    private RecyclerView recyclerView;
    private ImageView closeIcon;
    private Button finishButton;
    private Button deleteButton;
    private Button splitButton;
    private Button clearButton;
    private EditText editText;
    private ImageView confirmIcon;
    private LinearLayout bottomLayout;
    private View lineView;
    private LinearLayout toolsLayout;

    /**
     * Last text typed into the editor, also written into the selected row by the text watcher.
     */
    private String currentText;
    private RelativeLayout editContentLayout;

    /**
     * True while the multi-select delete mode is on; the adapter reads it through
     * isBatchModeActive.
     */
    private boolean batchMode;

    private RecyclerAdapter<EditItem> adapter;

    private LinearLayout chooseAllLayout;
    private ImageView selectAllIcon;

    private Button mergeUpButton;
    private Button mergeDownButton;

    private RelativeLayout boardLayout;
    private ImageView deleteWordIcon;
    private ImageView closeKeyboardIcon;

    /**
     * Set by a PauseEvent and cleared whenever a preview starts, so the rows can show play icons
     * after playback pauses.
     */
    boolean paused;

    /**
     * Row currently being previewed, or null; the adapter compares its entity to pick the pause
     * icon.
     */
    EditItem selectedItem;

    /**
     * Rows in display order, including silent placeholders; the same list is handed to the adapter
     * through setData.
     */
    ArrayList<EditItem> items;

    /**
     * Rows whose entity was created during this session (by split or by merging into a
     * placeholder) and must be added on apply; buildItems resets both queues.
     */
    private List<EditItem> addedItems = new ArrayList<>();
    private List<EditItem> removedItems = new ArrayList<>();

    /**
     * Index of the row open in the text editor, or -1 when none; split, merge, delete and the text
     * watcher all index items with it.
     */
    int selectedIndex = -1;

    private boolean inputActive = false;

    /**
     * Shows the edit panel when the keyboard appears, but only once the content view exists, and
     * hides it when the keyboard goes away.
     */
    private KeyboardHeightObserver keyboardWatcher = new KeyboardHeightObserver(getActivity(), new KeyboardHeightObserver.KeyboardListener() {
        @Override
        public void onKeyboardShown(int keyboardHeight) {
            if (!hasContentView()) return;
            setLayoutVisible(true);
        }

        @Override
        public void onKeyboardHidden() {
            setLayoutVisible(false);
        }
    });

    /**
     * The layout listener is attached to the decor view here and detached in release.
     */
    public BatchTextEditHandler(EditorContext editorContext, RelativeLayout parentLayout, TimelinePresenter<T> controller) {
        super(editorContext, parentLayout, controller);
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatcher.getLayoutListener());
    }

    /**
     * Used as the removal listener for deleted item views: it takes the view's tag, which is a
     * VideoTextEntity, and drops it from the timeline controller.
     */
    private void onEntityClicked(Object object) {
        getTimelineController().removeTextEntities((VideoTextEntity) object);
    }

    /**
     * Orders rows by their entity's start time, not by the row's possibly edited startTime.
     */
    private int compareByStartTime(EditItem item1, EditItem item2) {
        return Double.compare(item1.entity.getTimeRange().getStartTime(), item2.entity.getTimeRange().getStartTime());
    }

    /**
     * Keeps unselected rows in their order and queues the selected ones in removedItems; their
     * entities are only touched later by applyChanges. It then leaves batch mode.
     */
    private void deleteSelectedItems() {
        List<EditItem> tempList = new ArrayList<>();
        for (EditItem item : items) {
            if (!item.selected) {
                tempList.add(item);
            } else {
                removedItems.add(item);
            }
        }
        items.clear();
        items.addAll(tempList);
        adapter.setData(items);
        setBatchMode(false);
    }

    /**
     * The earlier row's text comes first and the merged row keeps the earlier start time. Durations add
     * (1.5 s + 2.0 s gives 3.5 s), and the result is muted if either row was.
     */
    private void mergeItems(EditItem baseItem, EditItem targetItem, int index) {
        // The index is the target's position, so merge down gives targetLater true (base text
        // first, base start kept) and merge up gives false (target text first).
        boolean targetLater = index > items.indexOf(baseItem);
        // A non-muted row merged into a muted row still at changeType 0, such as a placeholder
        // from buildItems, needs a real entity. A copy of the base entity's JSON is given the
        // merged range and text, marked changeType 1 and queued in addedItems.
        boolean intoPlaceholder = targetItem.muted && !baseItem.muted && targetItem.changeType == 0;
        targetItem.text = targetLater ? baseItem.text + targetItem.text : targetItem.text + baseItem.text;
        if (targetLater) targetItem.startTime = baseItem.startTime;
        targetItem.duration += baseItem.duration;
        targetItem.muted = baseItem.muted || targetItem.muted;
        if (intoPlaceholder) {
            VideoTextEntity newEntity = new VideoTextEntity((JsonObject) baseItem.entity.toJson(), true);
            newEntity.setTimeRange(new TimeRange(targetItem.startTime, targetItem.duration));
            newEntity.setText(targetItem.text);
            targetItem.entity = newEntity;
            targetItem.changeType = 1;
            addedItems.add(targetItem);
        }

        // The editor shows the merged text with the cursor at its end; an empty or null text puts
        // the cursor at 0.
        editText.setText(targetItem.text);
        editText.setSelection(!TextUtils.isEmpty(targetItem.text) ? targetItem.text.length() : 0);

        // The base row leaves the list and the added queue, so a row created earlier in this
        // session is never added, and removedItems records it.
        items.remove(baseItem);
        addedItems.remove(baseItem);
        removedItems.add(baseItem);
        // The selection follows the target; for rows A, B, C with B selected, merge up removes B
        // and selects A at index 0.
        selectedIndex = items.indexOf(targetItem);
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts seconds to microseconds by truncating, e.g. a start of 1.5 s is sent as 1,500,000.
     */
    private void previewItem(EditItem item) {
        getEventBus().post(new PreviewTimelineEvent((long) (item.startTime * 1000 * 1000), (long) (item.duration * 1000 * 1000)));
    }

    /**
     * Hides the panel and keyboard, then detaches the whole editor view from its parent.
     */
    private void closeEditor() {
        setLayoutVisible(false);
        KeyboardUtils.hideKeyboard(recyclerView);
        parentLayout.removeView(contentView);
    }

    /**
     * If every row is already selected, all are cleared; otherwise all are selected. An empty list
     * counts as all selected, so it ends cleared with the plain label and a disabled button.
     */
    private void toggleSelectAll() {
        boolean allSelected = true;
        for (EditItem item : items) {
            if (!item.selected) {
                allSelected = false;
            }
        }

        for (EditItem item : items) {
            item.selected = !allSelected;
        }

        selectAllIcon.setImageResource(!allSelected ? R.drawable.icon_checkbox_selected : R.drawable.icon_checkbox_default);
        adapter.notifyDataSetChanged();
        // When selecting all, the label carries the full row count, e.g. 5 rows give a count of 5.
        updateFinishButton(!allSelected, !allSelected ? "删除(" + items.size() + ")" : "删除");
    }

    /**
     * Recounts the selection after a single toggle. For example, 2 of 5 selected leaves the icon
     * unchecked and the button enabled with a count of 2. An empty list matches the all-selected
     * branch with a count of 0.
     */
    void refreshSelectAllState() {
        int selectedCount = 0;
        for (EditItem item : items) {
            if (item.selected) {
                selectedCount++;
            }
        }
        if (selectedCount == items.size()) {
            selectAllIcon.setImageResource(R.drawable.icon_checkbox_selected);
            updateFinishButton(true, "删除(" + items.size() + ")");
        } else {
            selectAllIcon.setImageResource(R.drawable.icon_checkbox_default);
            if (selectedCount == 0) {
                updateFinishButton(false, "删除");
            } else {
                updateFinishButton(true, "删除(" + selectedCount + ")");
            }
        }
    }

    /**
     * The clear and delete buttons become invisible in batch mode and visible again outside it;
     * onClick reads clearButton's visibility to tell the two modes apart. Entering batch mode also
     * resets selectedIndex so no row stays grey.
     */
    private void setBatchMode(boolean active) {
        try {
            toolsLayout.setVisibility(View.GONE);
            boardLayout.setVisibility(View.GONE);
            lineView.setVisibility(View.VISIBLE);
            if (active) {
                batchMode = true;
                selectAllIcon.setImageResource(R.drawable.icon_checkbox_default);
                chooseAllLayout.setVisibility(View.VISIBLE);
                closeIcon.setImageResource(R.drawable.icon_back);
                bottomLayout.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                updateFinishButton(false, "删除");
                selectedIndex = -1;
                adapter.notifyDataSetChanged();
            } else {
                batchMode = false;
                closeIcon.setImageResource(R.drawable.icon_close);
                updateFinishButton(true, "完成");
                bottomLayout.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                chooseAllLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Logger.print("Handler", e.getMessage());
        }
    }

    /**
     * Sizes the board area to the given height; setLayoutVisible passes the stored keyboard
     * height.
     */
    private void setBoardHeight(int height) {
        ViewGroup.LayoutParams params = boardLayout.getLayoutParams();
        params.height = height;
        boardLayout.setLayoutParams(params);
    }

    /**
     * A disabled finish button is drawn at half opacity.
     */
    private void updateFinishButton(boolean enabled, String text) {
        if (enabled) {
            finishButton.setAlpha(1f);
        } else {
            finishButton.setAlpha(0.5f);
        }
        finishButton.setEnabled(enabled);
        finishButton.setText(text);
    }

    // mode: 1=enable, 0=disable
    private void setButtonEnabled(Button button, int mode) {
        if (mode == 1) {
            button.setEnabled(true);
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            button.setEnabled(false);
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_a5a5a5));
        }
    }

    /**
     * Does nothing while the bottom panel is already showing. Otherwise it waits 250 ms on the
     * main thread, makes the field focusable if needed, and opens the keyboard.
     */
    private void requestEditFocus() {
        if (bottomLayout.getVisibility() == View.VISIBLE) return;
        MainHandler.getInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                if (!editText.isFocusable() && !editText.isFocusableInTouchMode()) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                }
                KeyboardUtils.showKeyboard(editText);
            }
        }, 250);
    }

    /**
     * Opens one row in the text editor. The cursor goes to the trimmed length, so "hi " (length 3)
     * puts it at 2.
     */
    void selectItemAt(int index) {
        selectedIndex = index;
        adapter.notifyDataSetChanged();
        editText.setText(items.get(selectedIndex).text);
        editText.setSelection(editText.getText().toString().trim().length());
        requestEditFocus();
        setLayoutVisible(true);
        // The first row cannot merge up and the last row cannot merge down. The first-row check
        // runs first, and other rows get both buttons.
        if (selectedIndex == 0) {
            setButtonEnabled(mergeUpButton, 0);
            setButtonEnabled(mergeDownButton, 1);
        } else if (selectedIndex + 1 == items.size()) {
            setButtonEnabled(mergeDownButton, 0);
            setButtonEnabled(mergeUpButton, 1);
        } else {
            setButtonEnabled(mergeDownButton, 1);
            setButtonEnabled(mergeUpButton, 1);
        }
    }

    /**
     * Splits at the cursor and divides the duration in proportion to character position. For
     * example, "abcdef" starting at 10 s and lasting 3 s, split at 2, gives "ab" for 1 s and a new
     * row "cdef" from 11 s for 2 s.
     */
    private void splitItem(EditItem item, int cursorPos, int index) {
        String beforeText = item.text.substring(0, cursorPos);
        String afterText = item.text.substring(cursorPos);
        double originalDuration = item.duration;
        double ratio = (cursorPos * 1.0) / item.text.length();

        item.text = beforeText;
        item.duration = originalDuration * ratio;

        // The new entity is a copy of the original's JSON, so it keeps its styling; only its range
        // and text are replaced.
        VideoTextEntity newEntity = new VideoTextEntity((JsonObject) item.entity.toJson(), true);
        newEntity.setTimeRange(new TimeRange(
                item.duration + item.startTime,
                originalDuration * (1 - ratio)
        ));
        newEntity.setText(afterText);

        EditItem newItem = new EditItem(newEntity);
        newItem.changeType = 1;
        newItem.text = afterText;
        newItem.startTime = newEntity.getTimeRange().getStartTime();
        newItem.duration = newEntity.getTimeRange().getDuration();

        // The new row goes right after the split row, appending when that row is last.
        if (index + 1 == items.size()) {
            items.add(newItem);
        } else {
            items.add(index + 1, newItem);
        }
        addedItems.add(newItem);

        // Setting the editor text fires the text watcher, which writes beforeText back into the
        // selected row.
        editText.setText(beforeText);
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    private void stopPreview() {
        getTimelineController().stopPlayback();
    }

    /**
     * Any queued add or remove counts as a change. Otherwise a row counts as changed when its
     * text, start or duration differs from its entity, using exact double comparison. Placeholders
     * compare against their own spacer entity, so they count as unchanged until edited.
     */
    private boolean hasChanges() {
        if (removedItems.size() > 0) return true;
        if (addedItems.size() > 0) return true;

        for (EditItem item : items) {
            boolean changed = !item.text.equals(item.entity.getText())
                    || item.startTime != item.entity.getTimeRange().getStartTime()
                    || item.duration != item.entity.getTimeRange().getDuration();
            if (changed) return true;
        }
        return false;
    }

    /**
     * Writes the edited rows back. With no item views from the host it returns before touching
     * anything.
     */
    private void applyChanges() {
        itemViews = ((EditHost) editTarget).getItemViews();
        trackContainer = ((EditHost) editTarget).getOverlayContainer();
        if (itemViews == null) return;

        // Only removed rows whose entity is still an auto-recognised entity in the composition get
        // changeType -1; only those have their views removed.
        for (EditItem removed : removedItems) {
            for (VideoTextEntity entity : getComposition().videoTextEntities) {
                if (entity.isAutoReg && removed.entity == entity) {
                    removed.changeType = -1;
                    break;
                }
            }
        }

        // findItemView may return null for an entity without a view, and removeItemView returns
        // early on null.
        List<ItemView> deletedViews = new ArrayList<>();
        for (EditItem removed : removedItems) {
            if (removed.changeType == -1) {
                deletedViews.add(findItemView(removed.entity));
            }
        }
        removeItemViews(deletedViews);

        // Rows with changeType 1 have their new entity added to both the host and the timeline.
        // Rows with changeType 0 are written back unless they are muted and unchanged, so
        // untouched placeholders are skipped.
        for (EditItem item : items) {
            if (item.changeType == 1) {
                ((EditHost) editTarget).addTextEntity(item.entity);
                getTimelineController().addVideoTextEntity(item.entity);
            } else if (item.changeType == 0) {
                if (!(item.muted
                        && item.text.equals(item.entity.getText())
                        && item.startTime == item.entity.getTimeRange().getStartTime()
                        && item.duration == item.entity.getTimeRange().getDuration())) {
                    item.entity.setText(item.text);
                    item.entity.setTimeRange(new TimeRange(item.startTime, item.duration));
                    ItemView itemView = findItemView(item.entity);
                    if (itemView != null) {
                        itemView.rebind();
                        itemView.setText(item.text);
                    }
                    getTimelineController().applyTextEntity(item.entity);
                }
            }
        }

        BatchTextEditHandler owner = this;
        // The selected asset is cleared 300 ms later on the main thread.
        MainHandler.getInstance().postOnMainDelayed(() -> owner.clearSelectedAsset(), 300);
    }

    boolean isBatchModeActive() {
        return batchMode;
    }

    /**
     * Splits only when the cursor is strictly inside the text; empty text, a cursor at 0 or a
     * cursor at the end do nothing.
     */
    private void splitAtCursor(EditItem item) {
        int cursorPos = editText.getSelectionStart();
        if (TextUtils.isEmpty(item.text) || cursorPos <= 0 || cursorPos == item.text.length()) {
            return;
        }
        splitItem(item, cursorPos, selectedIndex);
    }

    /**
     * When the engine state is 3, playback is stopped first. Tapping the same row, or tapping with
     * nothing selected, then clears the preview, while tapping another row starts its preview. In
     * any other state the tapped row is previewed directly.
     */
    void selectForPreview(EditItem item) {
        if (getTimelineController().getEngineState() == 3) {
            adapter.notifyDataSetChanged();
            stopPreview();
            if (selectedItem == null || item == selectedItem) {
                selectedItem = null;
            } else {
                previewItem(item);
                paused = false;
                selectedItem = item;
            }
        } else {
            previewItem(item);
            paused = false;
            selectedItem = item;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The keyboard is hidden before the popup opens; confirming removes the row at selectedIndex.
     */
    private void confirmDeleteText() {
        hideKeyboard();
        BatchTextEditHandler owner = this;
        new TipsPopup(getActivity(), "确定删除文字？", "确定", () -> owner.deleteCurrentItem())
                .showAtBottom(R.layout.view_select_batch_edit);
    }

    /**
     * Each view is removed with a listener that also removes its entity from the timeline
     * controller.
     */
    private void removeItemViews(List<ItemView> views) {
        for (ItemView view : views) {
            BatchTextEditHandler owner = this;
            removeItemView(view, value -> owner.onEntityClicked(value));
        }
    }

    /**
     * Floors to whole seconds and formats as mm:ss with zero padding. For example, 7.9 gives
     * 00:07, 45 gives 00:45, 125 gives 02:05 and 754 gives 12:34.
     */
    String formatTime(double timeSec) {
        int totalSeconds = (int) Math.floor(timeSec);
        if (totalSeconds < 10) {
            return "00:0" + totalSeconds;
        } else {
            if (totalSeconds < 60) {
                return "00:" + totalSeconds;
            } else {
                int mins = totalSeconds / 60;
                int secs = totalSeconds % 60;
                if (mins < 10) {
                    if (secs < 10) return "0" + mins + ":0" + secs;
                    else return "0" + mins + ":" + secs;
                } else {
                    if (secs < 10) return mins + ":0" + secs;
                    else return mins + ":" + secs;
                }
            }
        }
    }

    /**
     * Matches by object identity of the view's tag, not equality; returns null when no view
     * carries the entity.
     */
    private ItemView findItemView(VideoTextEntity entity) {
        for (int i = 0; i < itemViews.size(); i++) {
            ItemView view = itemViews.get(i);
            Object viewEntity = view.getTag();
            if (viewEntity instanceof VideoTextEntity && viewEntity == entity) {
                return view;
            }
        }
        return null;
    }

    /**
     * Resets the list and both change queues, collects the auto-recognised entities, sorts them by
     * start time, and interleaves placeholders. The result is also stored in items.
     */
    private List<EditItem> buildItems() {
        items = new ArrayList<>();
        removedItems = new ArrayList<>();
        addedItems = new ArrayList<>();

        for (VideoTextEntity entity : getComposition().videoTextEntities) {
            if (entity.isAutoReg) {
                EditItem editItem = new EditItem(entity);
                editItem.startTime = entity.getTimeRange().getStartTime();
                editItem.duration = entity.getTimeRange().getDuration();
                editItem.text = entity.getText();
                items.add(editItem);
            }
        }

        Collections.sort(items, (e1, e2) -> compareByStartTime(e1, e2));

        ArrayList<EditItem> result = new ArrayList<>();
        double lastEnd = 0;

        // Gaps longer than 0.5s and the tail up to the timeline end become silent placeholder items
        for (EditItem item : items) {
            // For rows at 0–2 s and 3–5 s on an 8 s timeline, a placeholder fills 2–3 s and the
            // tail adds 5–8 s; a 0.4 s gap gets none, and overlapping rows never do.
            if (lastEnd < item.startTime && item.startTime - lastEnd > 0.5) {
                VideoTextEntity spacerEntity = new VideoTextEntity();
                spacerEntity.setTimeRange(new TimeRange(lastEnd, item.startTime - lastEnd));
                spacerEntity.setText("");
                spacerEntity.isAutoReg = true;
                EditItem spacerItem = new EditItem(spacerEntity);
                spacerEntity.isAutoReg = true;
                spacerItem.startTime = spacerEntity.getTimeRange().getStartTime();
                spacerItem.duration = spacerEntity.getTimeRange().getDuration();
                spacerItem.text = spacerEntity.getText();
                spacerItem.muted = true;
                result.add(spacerItem);
            }
            result.add(item);
            lastEnd = item.startTime + item.duration;
        }

        // The tail placeholder has no 0.5 s threshold, and a total duration of 0 (no editor) adds
        // none.
        if (lastEnd < getTotalDuration()) {
            VideoTextEntity spacerEntity = new VideoTextEntity();
            spacerEntity.setTimeRange(new TimeRange(lastEnd, getTotalDuration() - lastEnd));
            spacerEntity.setText("");
            spacerEntity.isAutoReg = true;
            EditItem spacerItem = new EditItem(spacerEntity);
            spacerItem.startTime = spacerEntity.getTimeRange().getStartTime();
            spacerItem.duration = spacerEntity.getTimeRange().getDuration();
            spacerItem.text = spacerEntity.getText();
            spacerItem.muted = true;
            result.add(spacerItem);
        }

        items = result;
        return result;
    }

    /**
     * Returns before the views have been found. Showing the panel lifts the list by the stored
     * keyboard height plus 45 dp and 70 dp, but only when a positive keyboard height is stored;
     * hiding it resets the margin to 0. The select-all bar is always hidden here.
     */
    private void setLayoutVisible(boolean visible) {
        try {
            if (bottomLayout == null || chooseAllLayout == null) return;
            chooseAllLayout.setVisibility(View.GONE);
            lineView.setVisibility(visible ? View.VISIBLE : View.GONE);
            bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            editContentLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            toolsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            boardLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                if (getActivity().userManager.getKeyboardHeight() > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    params.bottomMargin = getActivity().userManager.getKeyboardHeight() + DensityUtils.dpToPx(getActivity(), 45) + DensityUtils.dpToPx(getActivity(), 70);
                    recyclerView.setLayoutParams(params);
                    setBoardHeight(getActivity().userManager.getKeyboardHeight());
                }
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.bottomMargin = 0;
                recyclerView.setLayoutParams(params);
            }
        } catch (Exception e) {
            Logger.printError(TAG, e);
        }
    }

    /**
     * Drops focus from the field and hides the edit panel.
     */
    private void hideKeyboard() {
        inputActive = false;
        KeyboardUtils.releaseFocus(editText);
        setLayoutVisible(false);
    }

    /**
     * buildItems also assigns items, so the handler and adapter start out sharing one list.
     */
    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BatchEditAdapter(this, getActivity(), buildItems(), R.layout.batch_edit_layout);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Posts a keyboard-hidden event and clears any open row.
     */
    private void postKeyboardHidden() {
        getEventBus().post(new KeyBoardEvent(false));
        selectedIndex = -1;
    }

    /**
     * Every button routes to onClick. A touch outside the editor calls release.
     */
    private void setupListeners() {
        closeIcon.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        chooseAllLayout.setOnClickListener(this);
        splitButton.setOnClickListener(this);
        mergeUpButton.setOnClickListener(this);
        mergeDownButton.setOnClickListener(this);
        deleteWordIcon.setOnClickListener(this);
        closeKeyboardIcon.setOnClickListener(this);

        getActivity().addTouchListener(new JFTBaseActivity.OutsideTouchListener() {
            @Override
            public void onOutsideTouch() {
                release();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    currentText = s.toString();
                    // With no row open (selectedIndex -1), the lookup throws and the catch logs
                    // it, so the text is only kept in currentText.
                    items.get(selectedIndex).text = currentText;
                    adapter.notifyItemChanged(selectedIndex);
                } catch (Exception e) {
                    Logger.printError(TAG, e);
                }
            }
        });

        confirmIcon.setOnClickListener(this);
    }

    /**
     * Needs contentView, which the base showEditView provides. The bottom panel starts hidden.
     */
    private void findViews() {
        recyclerView = (RecyclerView) contentView.findViewById(R.id.iv_recycle);
        closeIcon = (ImageView) contentView.findViewById(R.id.iv_close);
        finishButton = (Button) contentView.findViewById(R.id.btn_finish);
        clearButton = (Button) contentView.findViewById(R.id.btn_batch_clear);
        deleteButton = (Button) contentView.findViewById(R.id.btn_batch_del);
        bottomLayout = (LinearLayout) contentView.findViewById(R.id.ll_bottom);
        lineView = contentView.findViewById(R.id.v_line);
        editContentLayout = (RelativeLayout) contentView.findViewById(R.id.rl_edit_con);
        toolsLayout = (LinearLayout) contentView.findViewById(R.id.ll_tools);
        editText = (EditText) contentView.findViewById(R.id.et_content);
        confirmIcon = (ImageView) contentView.findViewById(R.id.iv_con_ok);
        splitButton = (Button) contentView.findViewById(R.id.btn_batch_split);
        mergeDownButton = (Button) contentView.findViewById(R.id.btn_merge_down);
        mergeUpButton = (Button) contentView.findViewById(R.id.btn_merge_up);
        boardLayout = (RelativeLayout) contentView.findViewById(R.id.rl_board);
        deleteWordIcon = (ImageView) contentView.findViewById(R.id.iv_del_word);
        closeKeyboardIcon = (ImageView) contentView.findViewById(R.id.iv_close_keyboard);
        chooseAllLayout = (LinearLayout) contentView.findViewById(R.id.ll_choose_all);
        selectAllIcon = (ImageView) contentView.findViewById(R.id.iv_choose_all);
        bottomLayout.setVisibility(View.GONE);
    }

    private void clearSelectedAsset() {
        getEventBus().post(SelectedAsset.createEmpty());
    }

    /**
     * Calls the base close directly, skipping this class's change check after the user has
     * confirmed.
     */
    private void closeAfterConfirm(TimelineEditHandler.EditCallback callback) {
        super.closeWithPreviewOff(callback);
    }

    /**
     * Queues the open row for removal, drops it from the list and clears the selection.
     */
    private void deleteCurrentItem() {
        removedItems.add(items.get(selectedIndex));
        items.remove(selectedIndex);
        adapter.setData(items);
        selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void closeWithPreviewOff(TimelineEditHandler.EditCallback callback) {
        if (hasChanges()) {
            BatchTextEditHandler owner = this;
            new TipsPopup(getActivity(), () -> owner.closeAfterConfirm(callback))
                    .showAtBottom(R.layout.view_select_batch_edit);
        } else {
            super.closeWithPreviewOff(callback);
        }
    }

    /**
     * Time tags are updated after the view leaves its container. A failing listener is logged so
     * the remaining views in removeItemViews are still processed.
     */
    @Override
    public void removeItemView(View view, BaseTimelineItemHandler.OnItemRemoveListener listener) {
        if (view == null) return;
        removeViewFromContainer(view);
        itemViews.remove(view);
        // Time tags are refreshed only when the removed view is a locked ItemView.
        if (view instanceof ItemView && ((ItemView) view).getItemConfig().locked) {
            updateAllTimeTags();
        }
        if (listener != null) {
            try {
                listener.onRemoved(view.getTag());
            } catch (Exception e) {
                Logger.printError(TAG, e);
            }
        }
    }

    @Override
    public void release() {
        if (keyboardWatcher != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatcher.getLayoutListener());
        }
        getEventBus().post(new KeyBoardEvent(true));
        super.release();
    }

    @Override
    protected void closeWithCallback(TimelineEditHandler.EditCallback callback, boolean renderToFile) {
        applyChanges();
        super.closeWithCallback(callback, renderToFile);
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof PauseEvent) {
            paused = true;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (ClickDebounceUtil.isFastClick()) return;
            switch (view.getId()) {
                case R.id.iv_close:
                    if (clearButton == null) return;
                    if (clearButton.getVisibility() == View.VISIBLE) {
                        closeWithPreviewOff(new TimelineEditHandler.EditCallback() {
                            @Override
                            public void close() {
                                closeEditor();
                            }

                            @Override
                            public void onConfirm() {
                            }
                        });
                    } else {
                        setBatchMode(false);
                    }
                    break;
                case R.id.btn_finish:
                    if (clearButton == null) return;
                    if (clearButton.getVisibility() == View.VISIBLE) {
                        closeWithCallback(new TimelineEditHandler.EditCallback() {
                            @Override
                            public void close() {
                            }

                            @Override
                            public void onConfirm() {
                                closeEditor();
                            }
                        }, false);
                    } else {
                        BatchTextEditHandler owner = this;
                        new TipsPopup(getActivity(), "确定删除文字？", "确定", () -> owner.deleteSelectedItems())
                                .showAtBottom(R.layout.view_select_batch_edit);
                    }
                    break;
                case R.id.btn_batch_clear:
                    setLayoutVisible(false);
                    KeyboardUtils.hideKeyboard(editText);
                    break;
                case R.id.btn_batch_del:
                    setLayoutVisible(false);
                    KeyboardUtils.hideKeyboard(editText);
                    setBatchMode(true);
                    break;
                case R.id.ll_choose_all:
                    toggleSelectAll();
                    break;
                case R.id.btn_batch_split:
                    splitAtCursor(items.get(selectedIndex));
                    break;
                case R.id.btn_merge_up:
                    mergeItems(items.get(selectedIndex), items.get(selectedIndex - 1), selectedIndex - 1);
                    break;
                case R.id.btn_merge_down:
                    mergeItems(items.get(selectedIndex), items.get(selectedIndex + 1), selectedIndex + 1);
                    break;
                case R.id.iv_del_word:
                    confirmDeleteText();
                    break;
                case R.id.iv_close_keyboard:
                case R.id.iv_con_ok:
                    hideKeyboard();
                    selectedIndex = -1;
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.printError(TAG, e);
        }
    }

    /**
     * Timeline length in seconds, or 0 when no editor is loaded; buildItems uses it for the tail
     * placeholder.
     */
    public double getTotalDuration() {
        TemplateEditor templateEditor = editorContext.getEditor();
        if (templateEditor == null) return 0;
        return templateEditor.getTimelineDurationSeconds();
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        roundCorners = false;
        super.showEditView(asset);
        postKeyboardHidden();
        findViews();
        setupListeners();
        setupRecycler();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_select_batch_edit;
    }

    /**
     * Host callbacks applyChanges uses to add new text entities and to get the item views and
     * their container.
     */
    public interface EditHost extends EditorListener {

        void addTextEntity(VideoTextEntity entity);

        ViewGroup getOverlayContainer();

        List<ItemView> getItemViews();
    }

    /**
     * A mutable copy of one entity's text and timing. changeType is 0 for an existing entity, 1
     * for a new entity to add, and -1 for a removed entity whose view is deleted. selected is used
     * in batch mode, and muted marks silent rows.
     */
    public class EditItem {
        public int changeType;
        public String text;
        public VideoTextEntity entity;
        public double startTime;
        public double duration;
        public boolean selected;
        public boolean muted = false;

        public EditItem(VideoTextEntity entity) {
            this.entity = entity;
        }
    }
}
