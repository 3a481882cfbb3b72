/*
 * Wraps a Dialog built from an input layout and configures it through chained setters. build()
 * must run first because it inflates every view that the setters, getInputText and show() touch;
 * before it those fields are null and the calls throw NullPointerException. Each setter fills its
 * view and records a show flag. show() turns the flags into visibility through updateVisibility
 * just before displaying. getInputText reads the edit field, so button listeners can use it while
 * the dialog is alive.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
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

/**
 * 自定义Dialog
 */
public class InputDialogBuilder {
    private TextView txtTitle, txtMsg;
    private EditText editText;
    private TextView btnPos, btnNeg;
    private TextView vipTxt;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private ImageView imgLine;
    private LinearLayout bgLayout;
    private Display display;
    private Dialog dialog;
    private Context context;

    /**
     * Set by the matching setters and never reset, so they stay in effect for every later show().
     */
    private boolean showTitle = false;
    private boolean showMsg = false;
    private boolean showInput = false;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;
    private boolean showVip = false;

    public InputDialogBuilder(Context context) {
        this.context = context;
        // The default display is read once here; build() uses its width to size the dialog.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public InputDialogBuilder build() {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_input_dialog, null);

        bgLayout = view.findViewById(R.id.lLayout_bg);

        //set title
        txtTitle = view.findViewById(R.id.txt_title);
        // Title, message, input and divider start hidden; updateVisibility reveals only those that
        // were requested.
        txtTitle.setVisibility(View.GONE);

        //set message
        txtMsg = view.findViewById(R.id.txt_msg);
        txtMsg.setVisibility(View.GONE);

        editText = view.findViewById(R.id.edittxt_result);
        editText.setVisibility(View.GONE);

        btnNeg = view.findViewById(R.id.btn_neg);
        btnPos = view.findViewById(R.id.btn_pos);
        vipTxt = view.findViewById(R.id.up_vip);

        leftLayout = view.findViewById(R.id.ll_left);
        rightLayout = view.findViewById(R.id.ll_right);
        imgLine = view.findViewById(R.id.img_line);
        imgLine.setVisibility(View.GONE);


        // The background layout is then sized to 85% of the display width, for example 1080 px
        // gives 918 px, with height wrapping the content.
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);

        // 调整dialog背景大小
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85), FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * Unlike the setters, this checks for a null dialog, so calling it before build() does
     * nothing.
     */
    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    public String getInputText(){
        // Returns the field's text even if no hint was set and the field stayed hidden.
        return editText.getText().toString();
    }

    public InputDialogBuilder setCancelable(boolean isCancel){
        dialog.setCancelable(isCancel);
        return this;
    }

    public InputDialogBuilder setCanceledOnTouchOutside(boolean isOutSide){
        dialog.setCanceledOnTouchOutside(isOutSide);
        return this;
    }

    public InputDialogBuilder setInputHint(String hint){
        showInput = true;
        // Any hint, empty or not, is applied as given; showInput makes the field visible at
        // show().
        if ("".equals(hint)) {
            editText.setHint("");
        } else {
            editText.setHint(hint);
        }
        return this;
    }

    public InputDialogBuilder setVipButton(final View.OnClickListener listener){
        showVip = true;

        vipTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs first and the dialog is dismissed afterwards; a null
                // listener throws at click time.
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public InputDialogBuilder setNegButton(String text, final View.OnClickListener listener){
        showNegBtn = true;
        // An empty label falls back to the cancel string resource; a null label is passed through
        // to setText.
        if ("".equals(text)) {
            btnNeg.setText(context.getString(R.string.cancel));
        } else {
            btnNeg.setText(text);
        }

        btnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * Unlike the negative button, this one never dismisses. The listener must call dismiss()
     * itself, for example after reading getInputText().
     */
    public InputDialogBuilder setPosButton(String text, final View.OnClickListener listener){
        showPosBtn = true;
        if ("".equals(text)) {
            // An empty label falls back to the confirm string resource.
            btnPos.setText(context.getString(R.string.sure));
        } else {
            btnPos.setText(text);
        }

        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }


    public InputDialogBuilder setTitleText(String text){
        showTitle = true;
        if ("".equals(text)) {
            // An empty title falls back to the default notify title string.
            txtTitle.setText(context.getString(R.string.notifyTitle));
        } else {
            txtTitle.setText(text);
        }
        return this;
    }

    /**
     * Applies the show flags in a fixed order; the button cases are mutually exclusive and
     * together cover all four combinations of the two flags.
     */
    private void updateVisibility(){
        // With neither title nor message requested, the default notify title is shown so the
        // dialog is never headless.
        if(!showTitle && !showMsg){
            txtTitle.setText(context.getString(R.string.notifyTitle));
            txtTitle.setVisibility(View.VISIBLE);
        }

        if(showTitle){
            txtTitle.setVisibility(View.VISIBLE);
        }

        if(showInput){
            editText.setVisibility(View.VISIBLE);
        }

        if(showMsg){
            txtMsg.setVisibility(View.VISIBLE);
        }

        // With no buttons configured, the right-hand confirm button is shown with the default
        // label and only dismisses.
        if (!showPosBtn && !showNegBtn) {
            btnPos.setText(context.getString(R.string.sure));
            rightLayout.setVisibility(View.VISIBLE);
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Both buttons sit side by side with the divider line between them.
        if (showPosBtn && showNegBtn) {
            rightLayout.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.VISIBLE);
            imgLine.setVisibility(View.VISIBLE);
        }

        // Only the right-hand button shows; the left half and the divider are hidden.
        if (showPosBtn && !showNegBtn) {
            rightLayout.setVisibility(View.VISIBLE);
            leftLayout.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // Only the left-hand button shows; the right half and the divider are hidden.
        if (!showPosBtn && showNegBtn) {
            rightLayout.setVisibility(View.GONE);
            leftLayout.setVisibility(View.VISIBLE);
            imgLine.setVisibility(View.GONE);
        }

        // The VIP view becomes visible only after setVipButton; otherwise it keeps its layout
        // visibility.
        if(showVip){
            vipTxt.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        // Visibility is recomputed on every show, so setters called between two shows take effect
        // on the next one.
        updateVisibility();
        dialog.show();
    }
}
