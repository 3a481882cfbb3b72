/*
 * Non-cancelable dialog showing an avatar with two buttons and a close icon. The negative button
 * calls listener.save() and the positive button calls listener.onDiscard(); each then dismisses.
 * Only the close icon dismisses without notifying the listener. Because back does not cancel, one
 * of these three taps is the only way out.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;

public class SplitPeopleDialog extends Dialog{
    private ImageView avatarImage, closeImage;
    private TextView negButton, posButton;
    private Context context;

    private SplitPeopleListener listener;

    public SplitPeopleDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    private void initView(Context context){
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.split_people_dialog, null);
        avatarImage = view.findViewById(R.id.riv_touxiang);
        closeImage = view.findViewById(R.id.iv_close);
        negButton = view.findViewById(R.id.btn_neg);
        posButton = view.findViewById(R.id.btn_pos);
        setContentView(view);
        // Back and outside taps are ignored, so the dialog closes only through its own buttons.
        setCancelable(false);

        negButton.setOnClickListener(view1-> onNegClick(view1));
        posButton.setOnClickListener(view1-> onPosClick(view1));
        closeImage.setOnClickListener(view1-> onCloseClick(view1));
    }

    private void onNegClick(View view){
        // The listener is optional; without one the button only dismisses.
        if(listener != null){
            listener.save();
        }
        dismiss();
    }

    private void onPosClick(View view){
        if(listener != null){
            // By default this forwards to openLicencePhoto, whose default does nothing, so
            // implementers need only save().
            listener.onDiscard();
        }
        dismiss();
    }

    private void onCloseClick(View view){
        dismiss();
    }

    /**
     * A null bitmap keeps the image currently shown in the avatar view.
     */
    public void setAvatar(Bitmap bitmap){
        if(avatarImage != null){
            if(bitmap != null){
                avatarImage.setImageBitmap(bitmap);
            }
        }
    }

    public interface SplitPeopleListener{
        void save();
        /** The positive button; listeners that name it openLicencePhoto get the call there. */
        default void onDiscard() {
            openLicencePhoto();
        }
        default void openLicencePhoto() {
        }
    }

    public void setListener(SplitPeopleListener listener) {
        this.listener = listener;
    }
}
