/*
 * Non-cancelable dialog with no dimmed backdrop that shows one line of text through showText.
 * Nothing in the class dismisses it, so the caller must call dismiss(). showText skips showing
 * when the context is a destroyed Activity, and logs any exception from showing instead of
 * throwing it.
 */
package com.aldatro.video.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import log.Logger;

public class TextShowDialog extends Dialog {

    private TextView tipsText;

    public TextShowDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.text_show_dialog, null);
        tipsText = view.findViewById(R.id.tv_tips);
        setContentView(view);
        // Back and outside taps do nothing, so only an explicit dismiss() closes it.
        setCancelable(false);
        getWindow().getAttributes().dimAmount = 0.0f;
    }

    public void showText(String tips) {
        try{
            if(getContext() instanceof Activity){
                // Only destruction is checked here, and only when the context is an Activity;
                // other contexts go straight to show().
                if(((Activity) getContext()).isDestroyed()){
                    return;
                }
            }
            // A null or empty text hides the label, leaving the dialog without visible text.
            if(tipsText != null && !TextUtils.isEmpty(tips)){
                tipsText.setVisibility(View.VISIBLE);
                tipsText.setText(tips);
            }else{
                if(tipsText != null){
                    tipsText.setVisibility(View.GONE);
                }
            }
            show();
        }catch (Exception e){
            // Only the exception message is logged, under the tag "Dialog".
            Logger.error("Dialog", e.getMessage());
        }
    }
}
