/*
 * Shows a numeric entry field above the soft keyboard and hands the typed text to the host.
 * showEditView binds the views and installs an input filter that admits whole numbers, or decimals
 * with up to two places. It then registers a keyboard height observer and opens the keyboard after
 * a short delay. Keyboard height changes resize the popup so the field sits above the keyboard.
 * When the keyboard hides or the editor is hidden, non-empty text goes to TextConfirmListener.
 * setInputType and setInitialText must be called before showEditView.
 */
package com.aldatro.video.ui.edit.handler;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.editor2.KeyboardHeightObserver;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.SelectedAsset;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timeline.EditorListener;
import timeline.TimelinePresenter;
import editor.EditorContext;
import util.KeyboardUtils;
import util.MainHandler;

/** 文本输入弹窗，支持整数或小数校验输入。 */
public class TextInputPopup<T extends TextInputPopup.TextConfirmListener> extends TimelineEditHandler<T> {
    private final String integerPattern = "^(0|[1-9][0-9]*)$"; // 整数
    /**
     * Also accepts a lone minus, so a negative number can be typed one character at a time; -0 and
     * leading zeros are refused.
     */
    private final String negativeIntegerPattern = "^(-|-[1-9][0-9]*)$"; // 负整数
    /**
     * Accepts 12, 12. and 12.34 but not 12.345 or .5. The bare trailing dot lets a decimal be
     * typed step by step.
     */
    private final String decimalPattern = "^[0-9]+(\\.|\\.[0-9]{1,2})?$"; // 保留两位小数格式
    private EditText inputField;
    private ImageView clearButton;
    private ImageView confirmButton;
    private RelativeLayout inputContainer;
    private RelativeLayout placeholderLayout;
    private KeyboardHeightObserver keyboardPopup;
    /**
     * Only TYPE_CLASS_NUMBER selects integer checking and its hint; any other value uses the
     * decimal rule.
     */
    private int inputType = InputType.TYPE_CLASS_NUMBER;
    private String initialText = "";

    /** 创建文本输入编辑弹窗。 */
    public TextInputPopup(EditorContext editorContext, RelativeLayout parentView, TimelinePresenter<T> editCallback) {
        super(editorContext, parentView, editCallback);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popup_transform_input;
    }

    /**
     * Needs contentView from the superclass's showEditView. The initial text is set before the
     * filter is installed, so it is not checked against the patterns.
     */
    private void bindViews() {
        inputContainer = contentView.findViewById(R.id.rl_et_content);
        placeholderLayout = contentView.findViewById(R.id.ll_ph);
        inputField = contentView.findViewById(R.id.et_content);
        clearButton = contentView.findViewById(R.id.iv_del);
        confirmButton = contentView.findViewById(R.id.iv_ok);
        inputField.setInputType(inputType);
        if (initialText.length() > 0) {
            inputField.setText(initialText);
            inputField.setSelection(initialText.length());
        }
        if (inputType == InputType.TYPE_CLASS_NUMBER) {
            inputField.setHint("请输入整数");
        } else {
            inputField.setHint("请输入小数(保留小数点后两位)");
        }
        InputFilter[] filters = {new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The candidate is the current text with the edited range replaced by source, so
                // the check holds wherever the cursor or selection is. A deletion has an empty
                // source and is judged on the current text.
                String newText = start == end ? dest.toString() : dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                // An empty candidate, which only arises from an empty field, passes unchecked.
                if (newText.length() == 0) return source;
                // Returning source keeps the edit, and returning an empty string drops it. In
                // integer mode, typing - then 5 passes as -5, while typing 1 after 0 gives 01 and
                // is dropped.
                if (inputType == InputType.TYPE_CLASS_NUMBER) {
                    boolean match = matchesPattern(integerPattern, newText);
                    match |= matchesPattern(negativeIntegerPattern, newText);
                    return match ? source : "";
                }
                return matchesPattern(decimalPattern, newText) ? source : "";
            }
        }};
        inputField.setFilters(filters);
    }

    /**
     * Compiles the pattern on every call; empty input never matches.
     */
    private static boolean matchesPattern(String pattern, String input) {
        if (input.length() == 0) return false;
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(input);
        return m.matches();
    }

    /**
     * The observer is driven by a global layout listener on the decor view, which release and
     * closeWithPreviewOff remove again.
     */
    private void setupKeyboardPopup() {
        keyboardPopup = new KeyboardHeightObserver(getActivity(), new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                // Non-empty text is delivered and then the popup is released, so hiding the
                // keyboard ends the editing.
                String value = getInputText();
                if (editTarget != null && !value.isEmpty()) {
                    ((TextConfirmListener) editTarget).onTextConfirmed(value);
                }
                release();
            }

            @Override
            public void onKeyboardShown(int height) {
                adjustInputHeight(height);
            }
        });
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardPopup.getLayoutListener());
    }

    private void showKeyboard() {
        KeyboardUtils.toggleSoftInput(inputField);
        getEventBus().post(new KeyBoardEvent(true));
    }

    /**
     * The placeholder takes the keyboard height, and the popup grows to the input height plus the
     * keyboard height, for example 120 + 800 = 920 px. This keeps the field above the keyboard.
     */
    private void adjustInputHeight(int height) {
        if (placeholderLayout == null) return;
        ViewGroup.LayoutParams lpInput = inputContainer.getLayoutParams();
        ViewGroup.LayoutParams lpPlaceholder = placeholderLayout.getLayoutParams();
        lpPlaceholder.height = height;
        placeholderLayout.setLayoutParams(lpPlaceholder);

        if (contentView != null) {
            RelativeLayout.LayoutParams lpContainer = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            lpContainer.height = lpInput.height + lpPlaceholder.height;
            contentView.setLayoutParams(lpContainer);
        }
    }

    @Override
    protected void onEditorHidden() {
        super.onEditorHidden();
        String value = getInputText();
        if (editTarget != null && !value.isEmpty()) {
            ((TextConfirmListener) editTarget).onTextConfirmed(value);
        }
    }

    @Override
    protected void closeWithPreviewOff(EditCallback callback) {
        // Toggles the soft input before closing. The layout listener is removed afterwards, so no
        // further keyboard callbacks reach this popup.
        showKeyboard();
        super.closeWithPreviewOff(callback);
        if (keyboardPopup != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardPopup.getLayoutListener());
        }
    }

    @Override
    public void release() {
        // The layout listener is removed before the superclass release runs.
        if (keyboardPopup != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardPopup.getLayoutListener());
        }
        super.release();
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        bindViews();
        setupKeyboardPopup();
        // Focus and the keyboard are requested 300 ms later rather than at once.
        MainHandler.getInstance().postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                inputField.setFocusable(true);
                inputField.setFocusableInTouchMode(true);
                KeyboardUtils.showKeyboard(inputField);
            }
        }, 300);
    }

    /**
     * Requires the views to have been bound by showEditView.
     */
    public String getInputText() {
        return inputField.getText().toString();
    }

    /**
     * Read by bindViews, so it must be set before showEditView.
     */
    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInitialText(String text) {
        this.initialText = text;
    }

    public interface TextConfirmListener extends EditorListener {
        /** 输入确认后的回调。 */
        void onTextConfirmed(String text);
    }
}
