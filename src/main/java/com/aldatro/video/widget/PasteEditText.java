/*
 * EditText that calls a callback when paste or paste as plain text is chosen from the text menu,
 * and that holds a public TextWatcher slot callers can set and read back.
 */
package com.aldatro.video.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that reports paste actions, and keeps the watcher its list row attached so a reused
 * row can remove it again.
 */
public class PasteEditText extends AppCompatEditText {
    public TextWatcher textWatcher;
    private OnPasteCallback onPasteCallback;

    public interface OnPasteCallback {
        void onPaste();
    }

    public PasteEditText(Context context) {
        super(context);
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPasteCallback(OnPasteCallback callback) {
        this.onPasteCallback = callback;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The callback runs before the base class performs the paste, so at that moment the text
        // does not yet hold the pasted content.
        if ((id == android.R.id.paste || id == android.R.id.pasteAsPlainText) && onPasteCallback != null) {
            onPasteCallback.onPaste();
        }
        return super.onTextContextMenuItem(id);
    }
}
