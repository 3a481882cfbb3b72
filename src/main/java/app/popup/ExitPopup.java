/*
 * Offers a choice between camera and album. Each choice dismisses the popup and then calls the
 * matching ExitListener method, while cancel only dismisses. After the views exist, callers can
 * hide the camera button or replace the album button's label. Unlike several sibling popups, it
 * leaves the mask colour unset, and it does not dim the background.
 */
package app.popup;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;

public class ExitPopup extends BasePopup {

    private Button cameraButton;
    /**
     * Both fields are null until findViews runs on the popup_window_exit layout.
     */
    private Button albumButton, cancelButton;
    private ExitListener listener;

    // 退出选择回调接口
    public interface ExitListener {
        void onCameraClick();
        void onAlbumClick();
    }

    public ExitPopup(Context context, ExitListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_exit;
    }

    @Override
    protected void findViews(View root) {
        cameraButton = root.findViewById(R.id.btnCamera);
        albumButton = root.findViewById(R.id.btnAlbum);
        cancelButton = root.findViewById(R.id.btnCancel);
    }

    @Override
    protected void bindListeners() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                if (listener != null) {
                    listener.onCameraClick();
                }

            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

                if (listener != null) {
                    listener.onAlbumClick();
                }

            }
        });

        // Cancel gives no callback, so the listener cannot tell a cancel from an outside
        // dismissal.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();

            }
        });

    }

    /**
     * 隐藏相机按钮
     */
    public void hideCameraButton() {
        // Before findViews runs the button is null and the call does nothing; the hide is not
        // remembered for later.
        if (cameraButton != null) {
            cameraButton.setVisibility(View.GONE);
        }
    }

    /**
     * 设置相册按钮文本
     * @param text 新的文本
     */
    public void setAlbumText(String text) {
        // The same rule applies: a call made before the views exist is dropped and not replayed.
        if (albumButton != null) {
            albumButton.setText(text);
        }
    }

    @Override
    protected void onViewReady() {

    }

    @Override
  public   boolean shouldDimBackground() {
        return false;
    }

}
