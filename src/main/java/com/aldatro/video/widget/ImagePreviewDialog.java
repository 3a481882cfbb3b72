/*
 * Shows a bitmap in a cancelable dialog that closes when the image is tapped. A save view is wired
 * up only when a non-null listener is passed to setSaveListener, which also makes it visible.
 * setSaveListener can be called before or after showPreview, and showPreview does nothing while
 * the dialog is already on screen.
 */
package com.aldatro.video.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;

public class ImagePreviewDialog extends Dialog{
    private ImageView previewImage;
    private ImageView saveImage;

    public ImagePreviewDialog(@NonNull Context context) {
        super(context, R.style.NobackDialog);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_preview, null);
        previewImage = view.findViewById(R.id.iv_preview);
        saveImage = view.findViewById(R.id.iv_save);

        setContentView(view);
        setCancelable(true);

        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setSaveListener(View.OnClickListener listener) {
        // A null listener leaves the save view with its layout visibility and no click handler.
        if (listener == null) {
            return;
        }

        saveImage.setVisibility(View.VISIBLE);
        saveImage.setOnClickListener(listener);
    }

    public void showPreview(JFTBaseActivity activity, Bitmap bitmap) {
        // A repeat call while visible returns early, so the displayed bitmap is not replaced.
        if (isShowing()) return;

        // A null bitmap still opens the dialog, showing whatever image the view already held.
        if (bitmap != null && previewImage != null) {
            previewImage.setImageBitmap(bitmap);
        }
        show();
    }
}
