/*
 * Shows a popup with camera, album, play and cancel buttons wired to a ShareDeleteListener. Each
 * action button calls dismiss() first and then invokes its listener method only when a listener is
 * set, while cancel just dismisses. The button fields are filled in findViews and read in
 * bindListeners, so the lookups must happen before binding.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

/**
 * 分享或者删除的弹窗
 */
public class ShareDeletePopup extends BasePopup {

    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;
    private Button playButton;
    /**
     * Nullable: with a null listener every button only closes the popup.
     */
    private ShareDeleteListener listener;

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public ShareDeletePopup(Context context, ShareDeleteListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {
        // Album maps to onAlbumSelected, camera to onCameraSelected and play to play(). The
        // dismiss call comes first in each handler, so it has already run even if the listener
        // throws.
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onAlbumSelected();
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCameraSelected();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.play();
                }
            }
        });
    }

    @Override
    protected void findViews(View view) {
        cameraButton = view.findViewById(R.id.btnCamera);
        albumButton = view.findViewById(R.id.btnAlbum);
        cancelButton = view.findViewById(R.id.btnCancel);
        playButton = view.findViewById(R.id.btnPlay);
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_share_delete;
    }

    public interface ShareDeleteListener {
        void onCameraSelected();

        void onAlbumSelected();

        void play();
    }
}
