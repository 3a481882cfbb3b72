/*
 * Shows a rounded white dialog with an editable text field and a confirm view. Tapping the confirm
 * view closes the dialog, then hands the field's current text to the listener given to
 * setOnTextListener. The listener is read at click time, so it can be set any time before the tap.
 * Because the dialog is cancelable, back or an outside tap closes it without delivering any text.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

import display.DensityUtils;

public class ExportTextDialog extends Dialog {
    private EditText contentEdit;
    private TextView titleText;
    private TextView agreeText;

    private OnSureListener listener;

    public interface OnSureListener{
        void sure(String text);
    }

    public ExportTextDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    private void initView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_export_text, null);
        view.setBackgroundDrawable(PolicyAgreementDialog.createBackground(context.getResources().getColor(R.color.white), DensityUtils.dpToPx(getContext(), 12f)));

        view.findViewById(R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentEdit = view.findViewById(R.id.tv_content);
        titleText = view.findViewById(R.id.tv_title);
        agreeText = view.findViewById(R.id.tv_agree);

        // The dialog is dismissed first, so the listener always runs after the dialog has started
        // closing.
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener registered the typed text is dropped; the dialog still closes.
                if(listener != null && contentEdit.getText() != null){
                    listener.sure(contentEdit.getText().toString());
                }
            }
        });

        setContentView(view);
        setCancelable(true);
    }

    /**
     * Replaces any earlier listener; passing null turns the confirm tap into a plain dismiss.
     */
    public void setOnTextListener(OnSureListener listener){
        this.listener = listener;
    }
}
