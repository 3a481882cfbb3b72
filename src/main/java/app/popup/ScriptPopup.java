/*
 * Bottom popup with copy, remove, prompt and cancel actions for a script. Each action button
 * dismisses the popup and then calls the matching ScriptListener method when a listener is
 * present. Cancel, like a background tap, only dismisses.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

/**
 * 文稿操作
 */

public class ScriptPopup extends BasePopup {

    /**
     * May be null; taps then only close the popup.
     */
    private final ScriptListener listener;

    private Button copyButton, removeButton, promptButton, cancelButton;

    public ScriptPopup(Context context, ScriptListener listener) {
        super(context);
        this.listener = listener;
    }

    private void onCopyClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onCopy();
        }
    }

    private void onRemoveClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onRemove();
        }
    }

    private void onPromptClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onPrompt();
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_video_script;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // In every action handler dismiss runs before the callback, so the listener is called with
        // this popup already closing.
        copyButton.setOnClickListener((View v) -> onCopyClick(v));
        removeButton.setOnClickListener((View v) -> onRemoveClick(v));
        promptButton.setOnClickListener((View v) -> onPromptClick(v));
        cancelButton.setOnClickListener((View v) -> onCancelClick(v));
    }

    @Override
    protected void findViews(View root) {
        copyButton = (Button) root.findViewById(R.id.btnCopy);
        removeButton = (Button) root.findViewById(R.id.btnRemove);
        cancelButton = (Button) root.findViewById(R.id.btnCancel);
        promptButton = (Button) root.findViewById(R.id.btnPrompt);
    }

    public interface ScriptListener {
        void onCopy();
        void onRemove();
        void onPrompt();
    }
}
