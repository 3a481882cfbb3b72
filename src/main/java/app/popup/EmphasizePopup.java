/*
 * Shows a two-button popup: camera dismisses and then calls EmphasizeListener.onCameraClick, and
 * cancel only dismisses. findViews stores both buttons and sets a half-opaque black mask;
 * bindListeners relies on those fields already being set.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class EmphasizePopup extends BasePopup {

    private Button cameraButton;
    private Button cancelButton;
    private EmphasizeListener listener;

    public interface EmphasizeListener {
        void onCameraClick();
    }

    public EmphasizePopup(Context context, EmphasizeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_emphasize;
    }

    @Override
    protected void findViews(View root) {
        cameraButton = root.findViewById(R.id.btnCamera);
        cancelButton = root.findViewById(R.id.btnCancel);

        // An alpha of 0x7F makes this black mask about half opaque.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    @Override
    protected void bindListeners() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismissal comes before the callback, so the listener runs after the popup has
                // been asked to close.
                dismiss();

                // With a null listener the button only closes the popup.
                if (listener != null) {
                    listener.onCameraClick();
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
    protected void onViewReady() {

    }

    @Override
  public   boolean shouldDimBackground() {
        return false;
    }

}
