/*
 * Rounded white dialog with a title, content text, an agree view and a cancel view that showCancel
 * makes visible. Agree dismisses and then calls TipsListener.onAgree if a listener is set; cancel,
 * back and outside taps only dismiss. The title and content setters write straight into the views,
 * so they can be called before or after show.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import display.DensityUtils;

public class TipsDialog extends Dialog{
    private TextView contentText;
    private TextView titleText;
    private TextView agreeText;
    private TextView cancelText;

    private TipsListener listener;

    public interface TipsListener{
        void onAgree();
    }

    public TipsDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
        view.setBackgroundDrawable(PolicyAgreementDialog.createBackground(context.getResources().getColor(R.color.white), DensityUtils.dpToPx(getContext(), 12f)));

        view.findViewById(R.id.tv_agree).setOnClickListener(view1-> onCloseClick(view1));

        contentText = view.findViewById(R.id.tv_content);
        titleText = view.findViewById(R.id.tv_title);
        agreeText = view.findViewById(R.id.tv_agree);
        cancelText = view.findViewById(R.id.tv_cancel);

        agreeText.setOnClickListener(view1-> onAgreeClick(view1));
        cancelText.setOnClickListener(view1-> onCancelClick(view1));

        setContentView(view);
        // Cancelable, so back closes the dialog without calling onAgree.
        setCancelable(true);
    }

    private void onCloseClick(View view){
        dismiss();
    }

    private void onAgreeClick(View view){
        // The dialog is already dismissed when onAgree runs.
        dismiss();
        if(listener != null){
            listener.onAgree();
        }
    }

    private void onCancelClick(View view){
        dismiss();
    }

    /**
     * A null content is passed through to setText.
     */
    public void setContentText(String content){
        if(contentText != null){
            contentText.setText(content);
        }
    }

    public void setTitleText(String text){
        if(titleText != null){
            titleText.setText(text);
        }
    }

    public void setListener(TipsListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing in the class hides the cancel view again once it is shown.
     */
    public void showCancel(){
        if(cancelText != null){
            cancelText.setVisibility(View.VISIBLE);
        }
    }
}
