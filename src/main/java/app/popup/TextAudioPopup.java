/*
 * Shows an action popup with five action buttons and a cancel button over a semi-transparent black
 * mask, and forwards taps to a TextAudioListener. Each action handler calls dismiss() before its
 * optional listener call, and cancel only dismisses. The six button fields are set in findViews
 * and wired in bindListeners, so the lookup must come before binding.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class TextAudioPopup extends BasePopup {

    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;
    private Button localOutputButton;
    private Button renameButton;
    private Button shareButton;
    /**
     * Nullable: each action handler checks it, so with no listener the buttons only close the
     * popup.
     */
    private TextAudioListener listener;

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public TextAudioPopup(Context context, TextAudioListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {
        // The button looked up as btnCamera triggers onPlay, not a camera action, so changing
        // which view carries that id changes what starts playback.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onPlay();
                }
            }
        });

        // Rename, album, local-output and share each call their matching listener method after
        // dismissing.
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onRenameSelected();
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAlbumSelected();
                }
            }
        });

        localOutputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onLocalOutputSelected();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onShareSelected();
                }
            }
        });
    }

    @Override
    protected void findViews(View view) {
        cameraButton = view.findViewById(R.id.btnCamera);
        albumButton = view.findViewById(R.id.btnAlbum);
        cancelButton = view.findViewById(R.id.btnCancel);
        localOutputButton = view.findViewById(R.id.btnLocalOutput);
        renameButton = view.findViewById(R.id.btnRename);
        shareButton = view.findViewById(R.id.btnShare);
        // Mask is black at alpha 0x7F, roughly half opacity, and is set while the views are looked
        // up.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void onViewReady() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_text_audio;
    }

    public interface TextAudioListener {
        void onPlay();

        void onRenameSelected();

        void onShareSelected();

        void onAlbumSelected();

        void onLocalOutputSelected();
    }
}
