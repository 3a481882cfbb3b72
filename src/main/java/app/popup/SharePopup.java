/*
 * Presents camera, album, local-output and cancel buttons and reports taps on the first three to a
 * ShareListener. Every action handler calls dismiss() before its optional listener call, and
 * cancel only dismisses. findViews looks up the four buttons that bindListeners then wires, so it
 * has to run first.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class SharePopup extends BasePopup {

    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;
    private Button localOutputButton;
    /**
     * Optional: when null, the action buttons only dismiss the popup.
     */
    private ShareListener listener;

    public SharePopup(Context context, ShareListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void bindListeners() {
        // Each action maps one-to-one: btnCamera to onCameraSelected, btnAlbum to onAlbumSelected
        // and btnLocalOutput to onLocalOutputSelected.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the listener runs after this popup's dismiss() and can show
                // another popup in its place.
                dismiss();
                if (listener != null) {
                    listener.onCameraSelected();
                }
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onAlbumSelected();
                }
            }
        });

        localOutputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onLocalOutputSelected();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected void findViews(View view) {
        cameraButton = view.findViewById(R.id.btnCamera);
        albumButton = view.findViewById(R.id.btnAlbum);
        cancelButton = view.findViewById(R.id.btnCancel);
        localOutputButton = view.findViewById(R.id.btnLocalOutput);
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_share;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public interface ShareListener {
        void onCameraSelected();

        void onAlbumSelected();

        void onLocalOutputSelected();
    }
}
