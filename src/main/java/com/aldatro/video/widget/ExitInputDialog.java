/*
 * Builds a dialog that cannot be cancelled, from one inflated layout whose visible parts depend on
 * a DialogMode chosen at construction. EXIT shows the tips line and a fixed title, INPUT and
 * NUMINPUT show a text field, and EXPORT hides both. The constructor inflates and binds every view
 * before returning, so the chainable setters can change texts, hints and visibility right after
 * construction. The sure and cancel buttons report to the optional InputCallback and then dismiss
 * the dialog. The up-VIP view and the extra sure-with-lyrics button take caller listeners instead.
 */
package com.aldatro.video.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

public class ExitInputDialog extends Dialog {
    /**
     * Picks which views initLayout shows. Only EXIT sets a title, and NUMINPUT is INPUT plus a
     * numeric keyboard and a narrower field.
     */
    public enum DialogMode {
        EXIT, INPUT, NUMINPUT,EXPORT
    }

    private Context context;
    private DialogMode mode;

    /**
     * 确认与取消按钮回调
     */
    private InputCallback callback;
    private TextView titleView;
    private TextView tipsView;
    private TextView cancelButton;
    private TextView sureButton;

    private EditText contentInput;
    private EditText contactInput;

    private TextView upVipView;
    private TextView sureLrcButton;
    private View lineView;
    private View lrcLineView;

    /**
     * Both flags are read only in initLayout, so changing them after construction has no effect on
     * the views.
     */
    private boolean showUpVip;
    private boolean showCancel;


    /**
     * Runs from the constructor, so context, mode and both flags must be assigned before it.
     * bindViews must come before the switch, because the switch writes to the bound views. With
     * setCancelable(false) the back key does not close the dialog, so only the view handlers below
     * dismiss it.
     */
    private void initLayout() {
        setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.me_dialog_exit, null);
        bindViews(view);
        switch (mode) {
            case EXIT:
                tipsView.setVisibility(View.VISIBLE);
                contentInput.setVisibility(View.GONE);
                titleView.setText("确认退出？");
                break;
            case INPUT:
            case NUMINPUT:
                tipsView.setVisibility(View.GONE);
                contentInput.setVisibility(View.VISIBLE);
                // Limits the field to digits and its width to 5 ems. Plain INPUT keeps the input
                // type from the layout.
                if (mode == DialogMode.NUMINPUT) {
                    contentInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    contentInput.setMaxEms(5);
                }
                break;
            case EXPORT:
                tipsView.setVisibility(View.GONE);
                contentInput.setVisibility(View.GONE);
                break;
        }
        sureButton.setOnClickListener(this::onSureClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        // With showCancel false, the cancel button and its divider line are both hidden, leaving
        // the sure button alone.
        upVipView.setVisibility(showUpVip ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        lineView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        setContentView(view);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.tv_title);
        tipsView = view.findViewById(R.id.tv_tips);
        cancelButton = view.findViewById(R.id.tv_cancel);
        sureButton = view.findViewById(R.id.tv_sure);
        contentInput = view.findViewById(R.id.et_content);
        contactInput = view.findViewById(R.id.et_contact);
        upVipView = view.findViewById(R.id.up_vip);
        lineView = view.findViewById(R.id.v_line);
        lrcLineView = view.findViewById(R.id.v_line_lrc);
        sureLrcButton = view.findViewById(R.id.tv_sure_with_lrc);
    }

    /**
     * The content field's text is read and passed even in EXIT and EXPORT modes, where the field
     * is hidden. The dialog is dismissed whether or not a callback was supplied.
     */
    private void onSureClicked(View v) {
        if (null != callback) {
            callback.sure(contentInput.getText().toString());
        }
        dismiss();
    }

    /**
     * The callback is optional, and the dialog closes either way.
     */
    private void onCancelClicked(View v) {
        if (null != callback) {
            callback.cancel();
        }
        dismiss();
    }

    /**
     * Defaults showCancel to true, so the cancel button and divider are visible.
     */
    public ExitInputDialog(@NonNull Context context, InputCallback callback, DialogMode mode, boolean showUpVip) {
        this(context, callback, mode, showUpVip, true);
    }

    public ExitInputDialog(@NonNull Context context, InputCallback callback, DialogMode mode, boolean showUpVip, boolean showCancel) {
        super(context);
        this.callback = callback;
        this.context = context;
        this.mode = mode;
        this.showUpVip = showUpVip;
        this.showCancel = showCancel;
        initLayout();
    }


    /**
     * 确认与取消按钮回调接口
     */
    public interface InputCallback {
        void sure(String input);

        void cancel();
    }

    /**
     * The contact field stays hidden unless showContact was called, but its text is returned
     * either way. The empty string is returned only when the layout lacks that view.
     */
    public String getContact() {
        if (null != contactInput) {
            return contactInput.getText().toString();
        }
        return "";
    }

    public String getContent() {
        if (null != contentInput) {
            return contentInput.getText().toString();
        }
        return "";
    }

    public EditText getContentInput() {
        return contentInput;
    }

    /**
     * Concatenating with "" turns a null argument into the literal text "null" rather than
     * clearing the field. The hint setters below behave the same way for a null hint.
     */
    @SuppressLint("SetTextI18n")
    public void setContent(String content) {
        if (null != contentInput) {
            contentInput.setText("" + content);
        }
    }

    public ExitInputDialog setContentHint(String hint) {
        if (null != contentInput) {
            contentInput.setHint("" + hint);
        }
        return this;
    }

    public ExitInputDialog setContentLinesAndHint(String hint, int lines) {
        if (null != contentInput) {
            contentInput.setLines(lines);
            contentInput.setHint("" + hint);
        }
        return this;
    }

    public ExitInputDialog setContentInputType(int inputType) {
        if (null != contentInput) {
            contentInput.setInputType(inputType);
        }
        return this;
    }

    /**
     * Clears the window background each time the dialog starts, so only the layout's own
     * background is drawn.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (null != getWindow()) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public ExitInputDialog setSureText(String value) {
        if (null != sureButton) {
            sureButton.setText(value);
        }
        return this;
    }

    public ExitInputDialog setTipsText(String value) {
        if (null != tipsView) {
            tipsView.setText(value);
        }
        return this;
    }

    public ExitInputDialog setTitleText(String value) {
        if (null != titleView) {
            titleView.setText(value);
        }
        return this;
    }

    public ExitInputDialog setTitleCaption(String caption) {
        if (null != titleView) {
            titleView.setText(caption);
        }
        return this;
    }

    /**
     * Wraps the caller's listener so the dialog dismisses after it runs. The listener is called
     * directly, so it must be non-null.
     */
    public ExitInputDialog setUpVipClickListener(View.OnClickListener clickListener) {
        upVipView.setOnClickListener(v -> dispatchAndDismiss(clickListener, v));
        return this;
    }

    private void dispatchAndDismiss(View.OnClickListener listener, View v) {
        listener.onClick(v);
        dismiss();
    }

    public ExitInputDialog showContact() {
        if (null != contactInput) {
            contactInput.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public ExitInputDialog showTips() {
        if (null != tipsView) {
            tipsView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * The listener is attached as is, so this button neither dismisses the dialog nor notifies the
     * InputCallback; the caller must do both. This method returns void, so it ends a setter chain.
     */
    public void showSureWithLrc(View.OnClickListener listener) {
        if (null != lrcLineView) {
            lrcLineView.setVisibility(View.VISIBLE);
        }
        if (null != sureLrcButton) {
            sureLrcButton.setVisibility(View.VISIBLE);
            sureLrcButton.setOnClickListener(listener);
        }
    }
}
