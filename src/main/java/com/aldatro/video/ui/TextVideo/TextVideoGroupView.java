/*
 * Shows one editable text row per VideoTextEntity in a vertical container. The chosen entity's row
 * is drawn white and the others 70% white. Each row's EditText reports clicks and every
 * text-watcher step to one OnTextChangeListener, passing its entity, the field and the row index.
 * rowViews and entities are kept index-aligned, so selectRow, setSelectedEntity, focusRow and
 * clearRowFocus all address rows by that shared position. setEntities swaps the list and rebuilds
 * all rows.
 */
package com.aldatro.video.ui.TextVideo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;

import util.KeyboardUtils;

import com.aldatro.video.base.JFTBaseApplication;

public class TextVideoGroupView extends LinearLayout {
    /**
     * The caller's list is stored as given, not copied; row i is built from entities.get(i).
     */
    private List<VideoTextEntity> entities = new ArrayList<>();
    private VideoTextEntity selectedEntity;
    /**
     * One inflated row per entity in list order; its index is the pos reported to the listener.
     */
    private List<LinearLayout> rowViews = new ArrayList<>();
    private LinearLayout container;

    public interface OnTextChangeListener {
        void onTextClick(VideoTextEntity entity, EditText editText, int pos);
        void afterTextChanged(VideoTextEntity entity, EditText editText, int pos);
        void beforeTextChanged(VideoTextEntity entity, EditText editText, int pos);
        void onTextChanged(VideoTextEntity entity, EditText editText, int pos);
    }

    /**
     * May be null; every forwarding callback checks it when an event fires, so a listener set
     * later also serves rows already built.
     */
    private OnTextChangeListener textChangeListener;

    public TextVideoGroupView(JFTBaseActivity context, List<VideoTextEntity> entities, VideoTextEntity chosenEntity) {
        super(context);
        this.entities = entities;
        this.selectedEntity = chosenEntity;
        initView(context);
    }

    /**
     * Appends rows to the container without clearing it, so callers must empty the container
     * first, as setEntities does.
     */
    private void initRows() {
        rowViews = new ArrayList<>();
        for (int pos = 0; pos < entities.size(); pos ++) {
            VideoTextEntity entity = entities.get(pos);
            // Inflated with no parent, so the layout params built below are applied when the row
            // is added.
            LinearLayout rowView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.text_video_edit_row_layout, null);
            LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowViews.add(rowView);
            EditText editText = rowView.findViewById(R.id.et_text);
            // Selection is by reference identity: an equal but distinct entity is not treated as
            // chosen.
            boolean isChosen = this.selectedEntity != null && this.selectedEntity == entity;
            // Text is set before the watcher is attached, so filling the row fires no change
            // callbacks.
            editText.setText(entity.getText());
            if (isChosen) {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.white));
            } else {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.color_white_70));
            }
            // Effectively final copy of pos for use inside the listeners below.
            int index = pos;
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textChangeListener != null) {
                        textChangeListener.onTextClick(entity, editText, index);
                    }
                }
            });
            // The watcher forwards no text or offsets; the listener reads the current text from
            // the EditText it receives.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (textChangeListener != null) {
                        textChangeListener.beforeTextChanged(entity, editText, index);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (textChangeListener != null) {
                        textChangeListener.onTextChanged(entity, editText, index);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (textChangeListener != null) {
                        textChangeListener.afterTextChanged(entity, editText, index);
                    }
                }
            });
            container.addView(rowView, params);
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.text_video_group_layout, this);
        container = findViewById(R.id.ll_container);
        initRows();
    }

    /**
     * Only an upper bound is checked, so pos must not be negative; the field also stops taking
     * focus by touch.
     */
    public void clearRowFocus(int pos) {
        if (pos < rowViews.size()) {
            LinearLayout view = rowViews.get(pos);
            EditText editText = view.findViewById(R.id.et_text);
            editText.clearFocus();
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            // The keyboard is hidden only if the field still reports focus after the calls above.
            if (editText.isFocused()) {
                KeyboardUtils.hideKeyboard(editText);
            }
        }
    }

    /**
     * Dims every row and hides the keyboard for any field still focused, without changing
     * selectedEntity.
     */
    public void resetRowColors(int pos) {
        for (int subPos = 0; subPos < rowViews.size(); subPos++) {
            LinearLayout view = rowViews.get(subPos);
            EditText editText = view.findViewById(R.id.et_text);
            editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.color_white_70));
            if (editText.isFocused()) {
                KeyboardUtils.hideKeyboard(editText);
            }
        }
    }

    /**
     * An out-of-range pos leaves selectedEntity unchanged but still dims all rows; with 3 rows,
     * selectRow(5) highlights none and clears focus on all three.
     */
    public void selectRow(int pos) {
        if (pos < entities.size()) {
            selectedEntity = entities.get(pos);
        }
        for (int subPos = 0; subPos < rowViews.size(); subPos++) {
            LinearLayout view = rowViews.get(subPos);
            EditText editText = view.findViewById(R.id.et_text);
            if (subPos == pos) {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.white));
                focusRow(subPos);
            } else {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.color_white_70));
                clearRowFocus(subPos);
            }
        }
    }

    /**
     * Opens the keyboard for the row's field unless it already has focus; focus flags cleared by
     * clearRowFocus are not restored here.
     */
    public void focusRow(int pos) {
        if (pos < rowViews.size()) {
            LinearLayout view = rowViews.get(pos);
            EditText editText = view.findViewById(R.id.et_text);
            if (!editText.isFocused()) {
                KeyboardUtils.showKeyboard(editText);
            }
        }
    }

    /**
     * Returns null when pos is at or past the row count.
     */
    public EditText getEditText(int pos) {
        if (pos < rowViews.size()) {
            LinearLayout view = rowViews.get(pos);
            return view.findViewById(R.id.et_text);
        }
        return null;
    }

    /**
     * Matches by reference; null dims and unfocuses every row, and the loop stops at whichever of
     * rowViews and entities is shorter.
     */
    public void setSelectedEntity(VideoTextEntity newEntity) {
        this.selectedEntity = newEntity;
        for (int pos = 0; pos < rowViews.size(); pos ++) {
            LinearLayout view = rowViews.get(pos);
            if (pos >= entities.size()) {
                break;
            }
            VideoTextEntity entity = entities.get(pos);
            EditText editText = view.findViewById(R.id.et_text);
            boolean isSelected = newEntity != null && newEntity == entity;
            if (isSelected) {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.white));
                focusRow(pos);
            } else {
                editText.setTextColor(ContextCompat.getColor(JFTBaseApplication.instance, R.color.color_white_70));
                clearRowFocus(pos);
            }
        }
    }

    /**
     * Old rows are removed before rebuilding so rows from the previous list do not remain; the
     * current listener is kept.
     */
    public void setEntities(List<VideoTextEntity> entities, VideoTextEntity chosenEntity) {
        this.entities = entities;
        this.selectedEntity = chosenEntity;
        container.removeAllViews();
        initRows();
    }

    /**
     * Replaces any earlier listener; rows already built use the new one from their next event.
     */
    public void setOnTextChangeCallBack(OnTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }
}
