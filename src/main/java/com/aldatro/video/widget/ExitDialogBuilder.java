/*
 * Builds and shows a custom dialog with an optional title, message and up to two buttons. Call
 * build() first: it inflates the layout, hides the optional views, creates the Dialog and sizes
 * the panel. Every setter except dismiss() uses the views or Dialog that build() created. Setters
 * only fill in text and listeners and record flags. show() turns those flags into visibility
 * through applyVisibility() just before displaying, so the order of setter calls among themselves
 * does not matter.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;

public class ExitDialogBuilder {
    private Context context;
    private Dialog dialog;
    private Display display;
    private EditText inputEdit;
    private LinearLayout leftLayout;
    private ImageView lineView;
    private TextView messageText;
    private TextView negButton;
    private TextView posButton;
    private LinearLayout rightLayout;
    private LinearLayout rootLayout;
    private TextView titleText;
    /**
     * These flags are set by the setters and read only in applyVisibility(). Nothing resets them,
     * so a second show() keeps every earlier choice.
     */
    private boolean hasTitle = false;
    private boolean hasMessage = false;
    private boolean hasInput = false;
    private boolean hasPositive = false;
    private boolean hasNegative = false;

    public ExitDialogBuilder(Context context) {
        this.context = context;
        display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Runs from show(). When neither a title nor a message was set, the title view is still shown,
     * with the R.string.cancel text.
     */
    private void applyVisibility() {
        if (hasTitle || hasMessage) {
        } else {
            titleText.setText(context.getString(R.string.cancel));
            titleText.setVisibility(View.VISIBLE);
        }
        if (hasTitle) {
            titleText.setVisibility(View.VISIBLE);
        }
        if (hasInput) {
            inputEdit.setVisibility(View.VISIBLE);
        }
        if (hasMessage) {
            messageText.setVisibility(View.VISIBLE);
        }
        // When no button was set, the positive button gets the R.string.sure text and a listener
        // that only dismisses, so the dialog still has a way to close.
        if (!hasPositive && !hasNegative) {
            posButton.setText(context.getString(R.string.sure));
            rightLayout.setVisibility(View.VISIBLE);
            posButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // When both buttons are set, both halves and the divider between them show. With only one
        // button, the other half and the divider are hidden.
        if (hasPositive && hasNegative) {
            rightLayout.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }

        if (hasPositive && !hasNegative) {
            rightLayout.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }

        if (!hasPositive && hasNegative) {
            rightLayout.setVisibility(View.GONE);
            leftLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before any setter or show(), since they use the fields assigned here. Calling it
     * again replaces the views and the Dialog but keeps the has* flags.
     */
    public ExitDialogBuilder build() {
        // 获取自定义Dialog布局
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_exit_dialog, null);

        // 获取自定义Dialog布局中的控件
        rootLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        // Each optional part starts hidden; applyVisibility() reveals only what the setters asked
        // for.
        titleText = (TextView) view.findViewById(R.id.txt_title);
        titleText.setVisibility(View.GONE);
        messageText = (TextView) view.findViewById(R.id.txt_msg);
        messageText.setVisibility(View.GONE);
        inputEdit = (EditText) view.findViewById(R.id.edittxt_result);
        inputEdit.setVisibility(View.GONE);
        negButton = (TextView) view.findViewById(R.id.btn_neg);
        posButton = (TextView) view.findViewById(R.id.btn_pos);
        leftLayout = (LinearLayout) view.findViewById(R.id.ll_left);
        rightLayout = (LinearLayout) view.findViewById(R.id.ll_right);

        lineView = (ImageView) view.findViewById(R.id.img_line);
        lineView.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        // After the content is set, the panel width becomes 85% of the display width with wrapped
        // height; a 1080 px wide display gives 918 px.
        dialog.setContentView(view);

        // 调整dialog背景大小
        rootLayout
                .setLayoutParams(new FrameLayout.LayoutParams((int) (display
                        .getWidth() * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * Does nothing while build() has not yet created the dialog.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * This method and setCanceledOnTouchOutside() need build() to have run, because dialog is null
     * until then.
     */
    public ExitDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ExitDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    // 设置提示内容
    public ExitDialogBuilder setMessage(String msg) {
        hasMessage = true;
        // An empty string clears the text directly. Any other text is parsed as HTML, so markup is
        // rendered and a literal < or & has to be escaped.
        if ("".equals(msg)) {
            messageText.setText("");
        } else {
            messageText.setText(Html.fromHtml(msg));
        }
        return this;
    }

    public ExitDialogBuilder setNegativeButton(String text,
                                               final View.OnClickListener listener) {
        // Empty text falls back to R.string.cancel. A click runs the caller's listener first and
        // then dismisses; the listener is called without a null check.
        hasNegative = true;
        if ("".equals(text))
            negButton.setText(context.getString(R.string.cancel));
        else {
            negButton.setText(text);
        }
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public ExitDialogBuilder setPositiveButton(String text,
                                               final View.OnClickListener listener) {
        hasPositive = true;
        // Empty text falls back to R.string.sure.
        if ("".equals(text))
            posButton.setText(context.getString(R.string.sure));
        else {
            posButton.setText(text);
        }
        // The positive button does not dismiss the dialog; its listener must close it, for example
        // through dismiss().
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public ExitDialogBuilder setTitle(String title) {
        // Empty text falls back to R.string.notifyTitle; the flag is set either way, so the title
        // view shows.
        hasTitle = true;
        if ("".equals(title)) {
            titleText.setText(context.getString(R.string.notifyTitle));
        } else {
            titleText.setText(title);
        }
        return this;
    }

    /**
     * Visibility is applied here, not in the setters. A setter called after show() changes text
     * but not which parts are visible until show() runs again.
     */
    public void show() {
        applyVisibility();
        dialog.show();
    }
}
