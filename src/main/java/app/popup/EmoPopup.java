/*
 * Inflates popup_window_my_emo and offers three buttons: camera, album and cancel. Each tap closes
 * the popup; camera and album then call the matching EmoListener method given at construction.
 * findViews must run before bindListeners, because bindListeners uses the button fields that
 * findViews assigns.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class EmoPopup extends BasePopup {
    public interface EmoListener {
        void onCameraSelected();
        void onAlbumSelected();
    }

    /**
     * May be null; every callback is guarded, so with a null listener the camera and album taps
     * only close the popup.
     */
    private EmoListener listener;
    private Button cameraButton;
    private Button albumButton;
    private Button cancelButton;

    public EmoPopup(Context context, EmoListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_my_emo;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        // The popup is dismissed before the callback runs, so the listener sees it already closed;
        // album below follows the same order.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCameraSelected();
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

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void findViews(View contentView) {
        // These ids tie each field to its button in the layout; a wrong id leaves the field null
        // and bindListeners would then throw.
        cameraButton = contentView.findViewById(R.id.btnCamera);
        albumButton = contentView.findViewById(R.id.btnAlbum);
        cancelButton = contentView.findViewById(R.id.btnCancel);
    }
}
